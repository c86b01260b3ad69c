/*
 * Stand-in for java.util.jar.Pack200 (removed from JDK 14 and later), for the IzPack 4.3.5
 * installer compiler only. It is patched into java.base with --patch-module for that run and is
 * never on the program's class path. The compiler's Packager always asks for a packer and sets its
 * properties; it calls Packer.pack only for packs marked for pack200 compression, which the
 * install definition does not use, so pack is left out.
 */
package java.util.jar;

import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Pack200
{
	private Pack200() {}

	public static Packer newPacker()
	{
		final SortedMap<String,String> props = new TreeMap<String,String>();
		return new Packer() {
			public SortedMap<String,String> properties() { return props; }
		};
	}

	public interface Packer
	{
		SortedMap<String,String> properties();
	}
}
