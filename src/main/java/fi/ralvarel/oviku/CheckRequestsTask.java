/*
 * Runnable that has the wrapper's worker run checkPendingRequests by posting message 18.
 * handleWriteFailure schedules it 50 ms after a failed write.
 */
package fi.ralvarel.oviku;

final class CheckRequestsTask implements Runnable {

    private final BleWrapper wrapper;

    CheckRequestsTask(BleWrapper wrapper) {
        super();
        this.wrapper = wrapper;
    }

    @Override
    public final void run() {
        this.wrapper.workerHandler.sendEmptyMessage(18);
    }
}
