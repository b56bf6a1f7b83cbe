/*
 * Builds small read-only maps and sets, either from fixed argument lists or from arrays. Every
 * collection is created through createMap or createSet, which use androidx ArrayMap/ArraySet for
 * up to 256 entries and HashMap/HashSet with load factor 1.0 above that. Array input of length 0
 * or 1 gets Collections' empty or singleton views instead. All other results are wrapped in
 * unmodifiable views. A repeated key overwrites its earlier value, and repeated set items collapse
 * into one.
 */
package com.google.android.gms.common.util;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class zzf {
   /**
    * Puts keys[i] with values[i] into a map sized for size; it reads values only at indices of
    * keys, so the public array overload checks that both lengths match before calling.
    */
   private static <K, V> Map<K, V> createMap(int size, boolean unusedFlag, K[] keys, V[] values) {
      Map<K, V> map = createMap(size, false);

      for (int index = 0; index < keys.length; index++) {
         map.put(keys[index], values[index]);
      }

      return map;
   }

   /**
    * A later duplicate key replaces the earlier value, so key1 equal to key3 yields two entries
    * with value3 kept.
    */
   public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2, K key3, V value3) {
      Map<K, V> map = createMap(3, false);
      map.put(key1, value1);
      map.put(key2, value2);
      map.put(key3, value3);
      return Collections.unmodifiableMap(map);
   }

   public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2, K key3, V value3, K key4, V value4, K key5, V value5, K key6, V value6) {
      Map<K, V> map = createMap(6, false);
      map.put(key1, value1);
      map.put(key2, value2);
      map.put(key3, value3);
      map.put(key4, value4);
      map.put(key5, value5);
      map.put(key6, value6);
      return Collections.unmodifiableMap(map);
   }

   /**
    * Mismatched lengths fail before any map is built, e.g. two keys and three values throw with "2
    * != 3".
    */
   public static <K, V> Map<K, V> zza(K[] keys, V[] values) {
      if (keys.length != values.length) {
         throw new IllegalArgumentException("Key and values array lengths not equal: " + keys.length + " != " + values.length);
      } else {
         switch (keys.length) {
            case 0:
               return Collections.emptyMap();
            case 1:
               return Collections.singletonMap(keys[0], values[0]);
            default:
               return Collections.unmodifiableMap(createMap(keys.length, false, keys, values));
         }
      }
   }

   private static <T> Set<T> createSet(int size, boolean unusedFlag) {
      // Size 256 gets an ArraySet and 257 a HashSet; load factor 1.0 lets the hash table fill to
      // its capacity before it resizes.
      return size <= 256 ? new ArraySet<T>(size) : new HashSet<T>(size, 1.0F);
   }

   public static <T> Set<T> zza(T item1, T item2, T item3) {
      Set<T> set = createSet(3, false);
      set.add(item1);
      set.add(item2);
      set.add(item3);
      return Collections.unmodifiableSet(set);
   }

   /**
    * Lengths 0 and 1 use the shared empty and singleton sets, length 3 reuses the three-item
    * overload, and the rest fill a set sized to the array.
    */
   public static <T> Set<T> zza(T... items) {
      switch (items.length) {
         case 0:
            return Collections.emptySet();
         case 1:
            return Collections.singleton(items[0]);
         case 2:
            Set<T> pairSet = createSet(2, false);
            pairSet.add(items[0]);
            pairSet.add(items[1]);
            return Collections.unmodifiableSet(pairSet);
         case 3:
            return zza(items[0], items[1], items[2]);
         case 4:
            Set<T> quadSet = createSet(4, false);
            quadSet.add(items[0]);
            quadSet.add(items[1]);
            quadSet.add(items[2]);
            quadSet.add(items[3]);
            return Collections.unmodifiableSet(quadSet);
         default:
            Set<T> set = createSet(items.length, false);
            Collections.addAll(set, items);
            return Collections.unmodifiableSet(set);
      }
   }

   /**
    * Same 256-entry threshold as createSet, so map and set factories pick their backing type
    * alike.
    */
   private static <K, V> Map<K, V> createMap(int size, boolean unusedFlag) {
      if (size <= 256) {
         return new ArrayMap<>(size);
      }
      return new HashMap<>(size, 1.0F);
   }
}
