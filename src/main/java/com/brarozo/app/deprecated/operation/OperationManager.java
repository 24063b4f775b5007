package com.brarozo.app.deprecated.operation;

import java.util.LinkedList;
import java.util.Queue;

import timber.log.Timber;

/**
 * OperationManager, used to collect and order operations.
 *
 */
public class OperationManager {

    private final String TAG = OperationManager.class.getSimpleName();

    private Operation currentOperation;
    private String currentOperationId;
    private Queue<Operation> operationQueue;

    /**
     * Basic constructor
     */
    public OperationManager() {
        this.operationQueue = new LinkedList<>();
    }

    /**
     * Add an operation to the queue and start it if no operation is running
     */
    public synchronized void request(Operation operation) {
        operationQueue.add(operation);

        // Only one operation runs at a time; later requests wait in the queue until
        // operationCompleted is called.
        if (currentOperation == null) {
            executeNextOperation();
        }
    }

    /**
     * Set the first operation in the queue to run
     */
    private void executeNextOperation() {
        currentOperation = operationQueue.poll();

        if (currentOperation != null) {
            currentOperationId = currentOperation.getOperationId();
            // This only starts the work. The operation stays current until operationCompleted is
            // called, typically from the GATT callback, so a missed call stalls the queue.
            currentOperation.execute();
        } else {
            operationCompleted();
        }
    }

    /**
     * Called when an operation has finished.
     * Will check if a new operation needs to be executed.
     */
    public synchronized void operationCompleted() {
        // Cleared before polling so getCurrentOperationId never reports a finished operation.
        currentOperationId = null;
        currentOperation = null;

        if (operationQueue.peek() != null) {
            executeNextOperation();
        } else {
            Timber.tag(TAG).d("OperationManager queue is empty!");
        }
    }

    /**
     * Returns the id of the current operation.
     *
     * @return String
     */
    public String getCurrentOperationId() {
        return currentOperationId;
    }
}
