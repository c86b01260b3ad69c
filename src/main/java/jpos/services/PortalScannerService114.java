/*
 * Declares no members of its own and only inherits the PortalScannerService113 contract.
 */
package jpos.services;

public interface PortalScannerService114 extends PortalScannerService113 {

}
