/*
 * Interface that extends PublicSystemInfo with the operations the balloon logic calls on system
 * state. It covers startup (init, then postInit with the maximum balloon size and the heap-sharing
 * policy), shutdown, polling for pending notification events, garbage-collection counts and
 * tenured-object tests, overflow blocking, GC-panic handling, and the balloon's JMX bean. Only
 * method signatures are declared here, so every behaviour and call-order rule belongs to the
 * implementing class.
 */
package com.velrerix.balloon.sysinfo;

import com.velrerix.balloon.BalloonPolicy;
import com.velrerix.balloon.events.GarbageCollectionEvent;
import com.velrerix.balloon.events.NotificationEvent;
import com.velrerix.balloon.jmx.BalloonStats;

public interface SystemInfo extends PublicSystemInfo{
	boolean init(boolean enableJmxInterceptor);
	void postInit(long balloonMaxSizeBytes, BalloonPolicy.TransparentHeapSharingPolicy ths);
	void shutdown();
	NativeSystemInterface.BalloonStat getBalloonStat();
	void notifyClockShift();
	NotificationEvent pollForEvent();
	NotificationEvent getEventPending();
	int getNumYoungGenEventsSince(int seconds);
	int getNumOldGenEventsSince(int seconds);
	boolean testForTenuredAreaCollection(GarbageCollectionEvent gce);
	long getNonBalloonBytesFreedByLastFullGc();
	void notifyGcEventConsumed(GarbageCollectionEvent gce);
	int getMinArraySizeRequiredFor(long size);
	boolean testForTenuredObject(GarbageCollectionEvent gce, boolean hasMoved, long sizeBytes);
	long getTotalTenuredEbaBytesSince(int pollIntervalSecs);
	int getNumEbasFromRecentFullGcsWithLifespansLessThan(int pollIntervalSecs, int lifespanSecs);
	boolean testForWaitToInflateTillTenured();
	void notifyBalloonHintsCompleted();
	boolean getHeapShareWeakenOnTenure();
	void updateWithLatestTenuredEbaBytes(long tenuredEbaBytes);
	BalloonWeakTestResult testForMakeBalloonWeak(boolean isCritical);
	boolean getOverflowBalloonBlocked(int minimumOverflowDurationSecs);
	long getMaxBalloonableHeapBytes();
	boolean getIsGcPanic();
	void notifyDealingWithGcPanic();
	boolean freeDeflatedObjects();
	long getYoungGenCommittedBytes();
	boolean isHeapStillIdle(long stateChangeTime, boolean weakenWhenResolved);
	BalloonStats getBalloonJmxBean(Class<? extends BalloonStats> clazz);
	/**
	 * Three-valued answer from testForMakeBalloonWeak, so a caller can tell none, some or all
	 * apart.
	 */
	enum BalloonWeakTestResult {
		NONE, SOME, ALL;
	}
}
