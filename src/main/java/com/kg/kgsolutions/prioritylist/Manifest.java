/*
 * Holds the permission name strings for reading and writing, grouped in a nested permission class.
 */
package com.kg.kgsolutions.prioritylist;

public final class Manifest {
    public static final class permission {
        public static final String read="com.kg.kgsolutions.prioritylist.permissions.read";
        public static final String write="com.kg.kgsolutions.prioritylist.permissions.write";
    }
}
