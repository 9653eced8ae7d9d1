package com.soltator.monterey.machineregistry;

/**
 * Hands out machines to users, one user per machine, until they are released.
 */
public interface MachineRegistry {

    /**
     * Reserves a free machine that can be reached from outside its own network.
     * 
     * @throws InsufficientResourceException if no such machine is free
     */
    MontereyMachine requestPublicMachine(String username) throws InsufficientResourceException;

    /**
     * Reserves any free machine.
     * 
     * @throws InsufficientResourceException if no machine is free
     */
    MontereyMachine requestAnyMachine(String username) throws InsufficientResourceException;

    /**
     * Frees a reserved machine.
     * 
     * @return false if the machine was already free
     * @throws IllegalArgumentException if the registry does not know the machine
     */
    boolean releaseMachine(String username, MontereyMachine machine);
}
