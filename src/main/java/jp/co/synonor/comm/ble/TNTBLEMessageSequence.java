package jp.co.synonor.comm.ble;

import java.util.Arrays;

/**
 * One request to the peripheral and its answer, framed as {@link TNTBLEPeripheral} describes:
 * the request starts with the message id, and the answer is the message id, a result byte, a
 * status byte and the body.
 */
abstract class TNTBLEMessageSequence {

    /** Hears how a sequence ended. */
    interface TNTBLEMessageSequenceListener {
        void onSequenceCanceled(int reason);

        void onSequenceComplete(int successCount);

        void onSequenceFailed(int resultCode);
    }

    private final byte[] request;
    private TNTBLEMessageSequenceListener listener;

    /** A request of the message id and the given one-byte arguments. */
    TNTBLEMessageSequence(int messageId, int... arguments) {
        request = new byte[1 + arguments.length];
        request[0] = (byte) messageId;
        for (int i = 0; i < arguments.length; i++) {
            request[i + 1] = (byte) arguments[i];
        }
    }

    /** A request already framed, message id first. */
    TNTBLEMessageSequence(byte[] request) {
        // The array is kept as given, and its first byte is the message id matched in answers.
        this.request = request;
    }

    /**
     * Must be set before the request is written, because onAnswer and fail call the listener
     * without a null check.
     */
    final void setListener(TNTBLEMessageSequenceListener listener) {
        this.listener = listener;
    }

    final byte[] request() {
        return request;
    }

    final boolean isAnswer(byte[] answer) {
        // An answer needs at least the id, result and status bytes. It is matched on the message
        // id only.
        return answer != null && answer.length >= 3 && answer[0] == request[0];
    }

    /** Takes the answer; the sequence completes when its body is understood, else fails. */
    final void onAnswer(byte[] answer) {
        // The body may be empty. A 3-byte answer gives a zero-length body.
        byte[] body = Arrays.copyOfRange(answer, 3, answer.length);
        // The bytes are read unsigned, so 0xFF gives 255, not -1.
        if (handle(answer[1] & 0xFF, answer[2] & 0xFF, body)) {
            listener.onSequenceComplete(1);
        } else {
            // Reason 5 marks an answer whose body could not be used.
            listener.onSequenceFailed(5);
        }
    }

    final void fail(int resultCode) {
        listener.onSequenceFailed(resultCode);
    }

    /** Handles the answer's result, status and body; false when the body can't be used. */
    abstract boolean handle(int result, int status, byte[] body);
}
