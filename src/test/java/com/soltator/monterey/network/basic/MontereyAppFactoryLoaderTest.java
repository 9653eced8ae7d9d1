/*
 * Checks that MontereyAppFactoryLoader loads an application factory by class name with no OSGi
 * container and returns an instance of the named class. A class that is not the kind of factory
 * asked for is refused, and the message names it.
 */
package com.soltator.monterey.network.basic;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.examples.counter.CounterServiceFactory;
import com.soltator.monterey.node.api.PropertiesContext;

import org.junit.Test;

public class MontereyAppFactoryLoaderTest {

    @Test
    public void testLoadsFactoryByClassNameOutsideOsgi() {
        assertTrue(MontereyAppFactoryLoader.loadSegmentServiceFactory(CounterServiceFactory.class.getName(), new PropertiesContext()) instanceof CounterServiceFactory);
    }

    @Test
    public void testRejectsFactoryOfWrongType() {
        try {
            // CounterServiceFactory loads as a segment service factory above, but is asked for
            // here as a client gateway factory.
            MontereyAppFactoryLoader.loadClientGatewayFactory(CounterServiceFactory.class.getName(), new PropertiesContext());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(CounterServiceFactory.class.getName()));
        }
    }
}
