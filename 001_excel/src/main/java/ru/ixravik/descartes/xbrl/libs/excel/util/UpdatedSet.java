package ru.ixravik.descartes.xbrl.libs.excel.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Коллекция, которая позволяет обновлять объекты, добавленные в нее.
 * Реализуется за счет использования map с ключем и значением равным объекту, найденному в map по ключу
 */
public class UpdatedSet<T> implements Iterable<T> {
  
  private Map<T, T> map;
  
  public UpdatedSet() {
    this.map = new LinkedHashMap<>();
  }
  
  /**
   * Relies on T's equals and hashCode. The first instance added is kept, and later equal entities
   * return that stored instance instead of themselves.
   */
  public T addOrGet(T entity) {
    T existingEntity = map.get(entity);
    if (existingEntity == null) {
      map.put(entity, entity);
    } else {
      entity = existingEntity;
    }
        
    return entity;
  }

  @Override
  public Iterator<T> iterator() {
    // Iterates in insertion order because the backing map is a LinkedHashMap.
    return map.values().iterator();
  }
  
  /**
   * Returns the live backing map, not a copy.
   */
  public Map<T, T> getMap() {
    return map;
  }
  
}
