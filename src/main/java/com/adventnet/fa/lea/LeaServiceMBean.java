/*
 * Declares a create, start, stop, destroy lifecycle, with create taking a DataObject.
 */
package com.adventnet.fa.lea;

import com.adventnet.persistence.DataObject;

public interface LeaServiceMBean {

    void create(DataObject serviceDO);

    void start();

    void stop();

    void destroy();
}
