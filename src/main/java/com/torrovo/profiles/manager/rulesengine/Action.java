package com.torrovo.profiles.manager.rulesengine;

/**
 * Base class for all commands that can be fired when a rule is activated or deactivated.
 */
public abstract class Action extends Condition {

  @Override
  public final int getTypeId() {
    // Every action reports type id 1. The method is final so subclasses cannot change it.
    return 1;
  }

  protected abstract void execute(final Environment2 env, final boolean isMatched, final Long eventId);

  protected abstract String getTypeName();

  public void onBeforeRun(final Environment2 env) {
  }

  public void serialize(final StringBuilder data) {
  }

  public String getIdentifier() {
    return null;
  }

  /**
   * Actions run synchronously unless a subclass overrides this.
   */
  public boolean isAsync() {
    return false;
  }
}
