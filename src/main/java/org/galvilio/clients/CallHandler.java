/*
 * Holds the call state a client keeps between call events: whether it is calling, the call type,
 * whether it accepts calls, and the current call. Subclasses supply the reactions to notified,
 * declined, received and stopped calls.
 */
package org.galvilio.clients;

import org.galvilio.shared.Call;
import org.galvilio.shared.CallType;

/**
 * An implementation must be ready to react intelligently when a call is received.
 */
public abstract class CallHandler
{
  private boolean calling = false;
  private boolean acceptingCalls = false;
  /**
   * Starts as NOT_CALLING and changes only through the two-argument setCalling.
   */
  private CallType callType = CallType.NOT_CALLING;
  private Call m_call = null;

  public abstract boolean callNotified(Call c2c);
  public abstract void callDeclined(Call c2c, String description);
  public abstract void callReceived(Call c2c);
  public abstract void callStop(Call c2c);

  public synchronized void setCalling(boolean calling, CallType callType)
  {
    this.calling = calling;
    this.callType = callType;
  }

  /**
   * Leaves callType unchanged, so getCallType can still return the type set by an earlier call.
   */
  public synchronized void setCalling(boolean calling)
  {
    this.calling = calling;
  }

  public boolean isCalling()
  {
    return calling;
  }

  public CallType getCallType()
  {
    return callType;
  }

  public void setAcceptingCalls(boolean acceptingCalls)
  {
    this.acceptingCalls = acceptingCalls;
  }

  public boolean isAcceptingCalls()
  {
    return acceptingCalls;
  }

  public void setCall(Call call)
  {
    this.m_call = call;
  }

  public Call getCall()
  {
    return m_call;
  }
}
