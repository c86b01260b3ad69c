package jpos.services;

import jpos.JposException;

/**
 * The first portal scanner contract: the base service and the item data of the last item.
 */
public interface PortalScannerService112 extends BaseService {

    byte[] getItemData() throws JposException;

}
