/*
 * Watches a reader's card slot and reports card insertion, with the card's ATR, and card removal
 * to a HandleInsertRemove handler. It also runs a WaitForReaderStateChange that reports the
 * reader's detachment. start launches that watcher and runs one immediate slot check. It then
 * starts a worker thread that blocks in reader.waitForInterrupt and re-checks the slot after each
 * state-change notification. cancel stops the watcher, unblocks the wait and joins the worker,
 * which reports a removal on exit if a card had been reported.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDSlotChangeInterrupt;

public class WaitForCardStateChange implements Runnable, WaitOnStateChange {
    static private final int MS_POLLING_PERIOD =         1000;

    static private final String TAG = "galriNex";
    static private final String ObjName = "WaitForCardStateChange::";
    static private final String THREAD_NAME = "WaitForCardStateChange";

    private HandleInsertRemove cardStateHandler;
    private Reader reader;

    private Thread thread;

    /**
     * cancel writes this from another thread and the worker loop reads it, so it must be volatile
     * for the loop to see the change.
     */
    private volatile boolean cancelled = false;

    /**
     * True from a reported insertion until its matching removal is reported, so each insertion
     * notice is followed by at most one removal notice.
     */
    private boolean cardInserted;

    private WaitForReaderStateChange waitForReaderDetachment;

    public WaitForCardStateChange(Context context, HandleInsertRemove notificationCard, HandleAttachDetach notificationReader, Reader scReader) {
        cardStateHandler = notificationCard;
        reader = scReader;
        // With false, this watcher reports detachment only; if no reader is present when it
        // starts, it reports detachment at once.
        waitForReaderDetachment = new WaitForReaderStateChange(false, context, notificationReader);
    }

    @Override
    public void start() {
        // A non-null thread means start already ran without a cancel in between, so this call does
        // nothing.
        if (thread != null) {
            Log.e(TAG,ObjName+"start 'thread' member was not previously null ???");
        } else {
            cancelled = false;
            if (cardInserted) {
                Log.w(TAG,ObjName+"start 'cardInserted' member was already 'true' ??? (unexpected)");
            }
            waitForReaderDetachment.start();
            // Runs on the caller's thread before the worker exists, so a card already inserted is
            // reported without waiting for an interrupt.
            checkAndHandleNewCardState();
            thread = new Thread(this);
            thread.setName(THREAD_NAME);
            thread.start();
        }
    }

    @Override
    public void cancel() {
        // Set before the wait is unblocked so the worker's outer loop exits instead of waiting
        // again.
        cancelled = true;
        waitForReaderDetachment.cancel();
        reader.cancelWaitForInterrupt();
        if (thread != null) {
            // If cancel is called on the worker itself, for example from a handler callback, the
            // join is skipped because a thread joining itself would wait forever.
            if (thread.getId()!=Thread.currentThread().getId()) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
            // Clearing the reference lets a later start launch a new worker.
            thread = null;
        }
    }

    public boolean cardInserted() {
        return cardInserted;
    }

    /**************************************************************************
    checkAndHandleNewCardState does the following steps:
      1) check the card state
      2) if the card is present but powered off, power it on
      3) if the card is powered and not yet reported, report its ATR
      4) if the card is gone and was reported, report a removal
    **************************************************************************/
    private void checkAndHandleNewCardState() {
        // Any state other than present (powered or not) is treated as no card.
        int state = reader.getCardState();
        if (state == Reader.CARD_STATE_PRESENT_INACTIVE) {
            if (!reader.powerOn()) {
                Log.e(TAG,ObjName+"checkAndHandleNewCardState Reader.powerOn() failed");
                // Returning leaves cardInserted unchanged, so the next state-change notification
                // tries the power-on again.
                return;
            }
            state = Reader.CARD_STATE_PRESENT;
        }
        if (state == Reader.CARD_STATE_PRESENT) {
            if (!cardInserted) {
                byte[] atr = reader.getATR(false);
                // A null ATR leaves cardInserted false, so no insertion is reported and the next
                // state change retries.
                if (atr == null) {
                    Log.w(TAG,ObjName+"checkAndHandleNewCardState Failed to obtain ATR");
                } else {
                    cardInserted = true;
                    cardStateHandler.notifyCardInserted(atr);
                }
            }
        } else {
            if (cardInserted) {
                cardInserted = false;
                // The reader clears its card state before the handler hears of the removal.
                reader.handleCardRemoved();
                cardStateHandler.notifyCardRemoved();
            }
        }
    }

    // loop for waitForInterrupt()
    @Override
    public void run() {
        while (!cancelled) {
            CCIDSlotChangeInterrupt slotNotification;
            // Notifications that report no state change are skipped and the wait resumes.
            while ((slotNotification = reader.waitForInterrupt())!=null) {
                if (slotNotification.stateChanged()) {
                    checkAndHandleNewCardState();
                    break;  // re-check cancellation before waiting again
                }
            }
            if (slotNotification == null) {
                break;  // waiting failed or was cancelled
            }
        }
        // Reached after cancel or a failed wait. Reporting the removal here keeps the handler from
        // believing a card is still present once monitoring stops.
        if (cardInserted) {
            cardInserted = false;
            reader.handleCardRemoved();
            cardStateHandler.notifyCardRemoved();
        }
    }

}
