package com.mf.mpos.jf;

/**
 * onError codes from CMFSwiperController are: 1 communication failure, 2 magnetic read status
 * nonzero, 3 EMV start rejected or failed, 4 other card-reader result, 5 online response not
 * accepted. In onDecodeCompleted, a nonzero track2Length is always 24, cardHolderName is always
 * empty and pinblock is null. onICResponse always receives null issuerData and scriptData.
 */
public interface CMFSwiperStateChangedListener {
    void onWaitingForDevice();

    /**
     * Called following device connection.
     */
    void onDevicePlugged();

    /**
     * Called following device disconnection.
     */
    void onDeviceUnplugged();

    /**
     * Called when the device starts the detection of the reader.
     */
    void onDetectStart();

    /**
     * Called when the detection of the reader is completed.
     */
    void onDetected();

    /**
     * Called when no reader detected.
     */
    void onNoDeviceDetected();

    /**
     * Called when an error occurred during device detection.
     */
    void onDetecteError();

    /**
     * Called when the reader's KSN was got.
     *
     * @param ksn KSN
     */
    void onGetKsnCompleted(String ksn);

    /**
     * Called when an IC is detected.
     */
    void onDetectIcc();

    /**
     * Called while waiting for the card to be swiped.
     */
    void onWaitingForCardSwipe();

    /**
     * Called when a card is detected.
     */
    void onCardSwipeDetected();

    /**
     * Called when the decoding process is started.
     */
    void onDecodingStart();

    void onInterrupted();

    /**
     * Called when the decoding process timed-out.
     */
    void onTimeout();

    /**
     * Called when the transaction was cancelled.
     */
    void onTradeCancel();

    /**
     * Called when the card has been successfully decoded.
     *
     * @param formatID       FormatID
     * @param ksn            KSN
     * @param encTracks      Encrypted tracks
     * @param track1Length   Track1 length
     * @param track2Length   Track2 length
     * @param track3Length   Track3 length
     * @param randomNumber   Random number
     * @param maskedPAN      Masked PAN
     * @param expiryDate     Card expiry date
     * @param cardHolderName Card holder name
     * @param cardType       Card type, "0" for a magnetic stripe card, "1" for an IC card
     * @param cardMAC        Card MAC
     * @param iccData        IC data
     * @param isIC           true for an IC card
     * @param pinblock       Pinblock
     * @param serialNum      Card serial number
     */
    void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
                           int track3Length, String randomNumber, String maskedPAN, String expiryDate,
                           String cardHolderName, String cardType, String cardMAC, String iccData, boolean isIC,
                           String pinblock, String serialNum);

    /**
     * Called when an error occurred while decoding.
     *
     * @param errorState   Error state
     * @param errorMessage Error message
     */
    void onError(int errorState, String errorMessage);

    /**
     * Called at the end of the online process.
     *
     * @param status              0表示成功，1表示失败
     */
    void onICResponse(int status, byte[] issuerData, byte[] scriptData);

    void onBluetoothBounded();

    void onBluetoothBounding();

    void onDetectNoBlueTooth();
}
