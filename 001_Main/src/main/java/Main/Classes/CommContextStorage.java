/*
 * Keeps communication contexts in a map keyed by each context's m_ID. Adding a context with an
 * existing ID replaces the old one, and kill removes and returns it, or null if absent.
 */
package Main.Classes;

import java.util.HashMap;

public class CommContextStorage{
  HashMap<String, SingleCommunicationContext> ContextHash = new HashMap<String, SingleCommunicationContext>();
  
  public void add(SingleCommunicationContext cnt){
    ContextHash.put(cnt.m_ID, cnt);
  }
  
  public boolean contains(String id){
    return ContextHash.containsKey(id);
  }
  
  public SingleCommunicationContext get(String id){
    return ContextHash.get(id);
  }
  
  public SingleCommunicationContext kill(String id){
    return ContextHash.remove(id);
  }
}
