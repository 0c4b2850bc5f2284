/*
 * Starts the background purchase check for a PlayDonateClient, but only while its runner field is
 * still null. The new task is stored in that field, so it doubles as a guard against a second
 * start.
 */
package com.selvitro.motiondetectionultimate;

public final class PlayDonateClient$1 implements Runnable {
    public final PlayDonateClient donateClient;

    @Override
    public final void run() {
        if (donateClient.runner != null) {
            return;
        }

        donateClient.runner = donateClient.new AsyncTaskRunnerChaeckIfPurchases();
        donateClient.runner.execute();
    }

    public PlayDonateClient$1(PlayDonateClient donateClient) {
        this.donateClient = donateClient;
    }
}
