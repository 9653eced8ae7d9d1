package com.soltator.util.collections;

import java.io.Serializable;

/** As specified by {@link KeyValuePairList}, but for String-String keys-values. */
public interface StringKeyValuePairList extends KeyValuePairList<String, String>, Serializable {
}
