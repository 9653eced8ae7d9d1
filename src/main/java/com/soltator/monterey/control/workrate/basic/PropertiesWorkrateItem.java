/*
 * Carries a named map of string properties as a workrate item that is also its own rollable form.
 * Scaling and merging leave it unchanged, so rolled-up copies keep the properties exactly as
 * given.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.Collections;
import java.util.Map;

public class PropertiesWorkrateItem implements WorkrateItem, WorkrateItem.WorkrateItemToRollable, WorkrateItem.WorkrateItemRollable {
    private static final long serialVersionUID = 5022715438864512351L;
    
    private String name;
    private Map<String, String> props;
    
    public PropertiesWorkrateItem(String name, Map<String, String> props) {
        this.name = name;
        this.props = props;
    }
    
    @SuppressWarnings("unused")
    private PropertiesWorkrateItem() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void scale(double durationExtensionFactor) {
        // N/A
    }
    
    @Override
    public void merge(WorkrateItem target, double targetWeight) {
        // N/A
    }

    /**
     * Callers get a read-only view, but changes to the map passed to the constructor still show
     * through it.
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(props);
    }
    
    @Override
    public String toString() {
        // For example, two entries under name x give "PropertiesWorkrateItem[x] 2 properties", and
        // one entry gives "property".
        return PropertiesWorkrateItem.class.getSimpleName()+"["+name+"] "+props.size()+" propert"+(props.size()==1?"y":"ies");
    }

    /**
     * The copy shares the same map instance rather than duplicating it.
     */
    @Override
    public WorkrateItemRollable createRollableCopy() {
        return new PropertiesWorkrateItem(name, props);
    }
}
