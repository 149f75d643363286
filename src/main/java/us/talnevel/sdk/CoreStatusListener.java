package us.talnevel.sdk;

/**
 * Receives the sign-in status of the core, with extra information on why it changed.
 */
public interface CoreStatusListener {
	void onCoreStatusChanged(Common.CoreStatus aCoreStatus, Common.ExtraInfo aExtraInfo);
}
