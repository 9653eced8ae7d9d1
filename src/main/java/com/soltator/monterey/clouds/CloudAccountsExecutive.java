package com.soltator.monterey.clouds;

import java.util.Map;

public interface CloudAccountsExecutive {

    void notifyOfChange();

    /** Map of account id to account object */
    Map<String, CloudAccount> getAccounts();

    /**
     * CloudEnvironmentImpl treats a null result as a missing account.
     */
    CloudAccount getAccount(String id);

}
