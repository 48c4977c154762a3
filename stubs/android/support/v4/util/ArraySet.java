package android.support.v4.util;

import java.util.HashSet;

/**
 * Stand-in for the Android Support Library class of the same name: a plain {@link HashSet}.
 */
public class ArraySet<E> extends HashSet<E> {
}
