/*
 * Holds three optional name parts, communication, protocol and forward host, that label a
 * StateHolder, joins them into a display name and compares them with the null-aware rules of
 * compareStrings.
 */
package Main.Classes.Util;

public class StateHolderContext {

  private String communicationContext;
  private String protocolContext;
  private String forwardHostContext;

  public StateHolderContext(String communication, String protocol, String forward) {
    super();

    this.setCommunicationContext(communication);
    this.setProtocolContext(protocol);
    this.setForwardHostContext(forward);
  }

  public String getForwardHostContext() {
    return forwardHostContext;
  }

  public void setForwardHostContext(String forwardHostContext) {
    this.forwardHostContext = forwardHostContext;
  }

  public String getCommunicationContext() {
    return communicationContext;
  }

  public void setCommunicationContext(String communicationContext) {
    this.communicationContext = communicationContext;
  }

  public String getProtocolContext() {
    return protocolContext;
  }

  public void setProtocolContext(String protocolContext) {
    this.protocolContext = protocolContext;
  }

  /**
   * Non-empty parts are joined with dashes: ("comm", "proto", "fwd") gives "comm-proto-fwd" and a
   * null protocol gives "comm-fwd"; an empty communication part leaves a leading dash, as in
   * "-proto".
   */
  public String getContextName(){
    StringBuilder sb = new StringBuilder();
    if(communicationContext != null && communicationContext.length()>0)
      sb.append(communicationContext);

    if(protocolContext != null && protocolContext.length()>0)
      sb.append("-").append(protocolContext);

    if(forwardHostContext != null && forwardHostContext.length()>0)
      sb.append("-").append(forwardHostContext);

    return sb.toString();
  }

  public boolean compare(String communication, String protocol, String forward){
    if(compareStrings(communicationContext, communication) && compareStrings(forwardHostContext, forward) && compareStrings(protocolContext,protocol))
      return true;
    else
      return  false;
  }

  /**
   * Fewer arguments compare fewer parts; the forward host, and in the one-argument form the
   * protocol too, is ignored.
   */
  public boolean compare(String communication, String protocol){
    if(compareStrings(communicationContext, communication) && compareStrings(protocolContext,protocol))
      return true;
    else
      return false;
  }
  public boolean compare(String communication){
    return compareStrings(communicationContext, communication);
  }

  /**
   * All three parts must match; the argument must not be null, since its fields are read directly.
   */
  public boolean compare(StateHolderContext context){
    if(compareStrings(context.communicationContext, communicationContext)
       && compareStrings(context.forwardHostContext, forwardHostContext)
       && compareStrings(context.protocolContext, protocolContext))
      return true;
          else
      return  false;
  }

  /**
   * Two nulls match, a single null never matches, and otherwise the strings must be equal
   * character for character, so "A" and "a" differ.
   */
  private boolean compareStrings(String s1, String s2)
  {
    if(s1== null)
    {
      if(s2 == null)
        return true;
      else
        return false;
    }
    else if(s2 == null)
    {
      return false;
    }
    else
    {
      if(s1.compareTo(s2)==0)
        return true;
      else
        return false;
    }
  }


}
