package fr.evvator.stopinfraction;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric's own ResultReceiver shadow calls onReceiveResult on the sending thread.
 * This shadow implements nothing, so Android's real send runs: posted to the receiver's Handler,
 * as on a device. Named in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {
}
