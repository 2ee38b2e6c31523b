/*
 * Keeps, in static fields shared by the whole process, the images, model values and chunk counters
 * that one screen sets and a later request reads. Every text setter turns null into "", so the
 * text getters never return null: setFaceImage(null) followed by getFaceImage() gives "". The int
 * counters start at 0. Nothing in this class clears the values, so each one stays until its own
 * setter is called again, even after the screen that set it is gone.
 */
package com.fenmevia.imageprocessing;

/**
 * Values the screens keep for the requests that follow them; unset text reads "".
 */
public class ImageStore {

    /**
     * The image fields hold whatever text the screens pass in. They start as "", so a request that
     * reads one before any screen sets it gets an empty value, not null.
     */
    private static String signatureImage = "";
    private static String cardImage = "";
    private static String faceImage = "";
    private static String processedFaceImage = "";
    private static String ovalFaceImage = "";
    private static String idFrontImage = "";
    private static String idBackImage = "";
    private static String autoCaptureValue = "";
    /**
     * The model and key values get the same treatment as the images: they are stored as given, and
     * a null becomes "".
     */
    private static String modelKey = "";
    private static String defaultModelKey = "";
    private static String modelVersion = "";
    private static String keyUniqueId = "";
    private static String previousKeyUniqueId = "";
    /**
     * These two fields and finalCheckSum can be set through this class but have no getter in it.
     */
    private static String previousPublicKey = "";
    private static String uniqueId = "";
    private static String modelData = "";
    private static String finalCheckSum = "";
    /**
     * The counters default to 0, and their setters store any int as given, negatives included,
     * with no check against totalChunks.
     */
    private static int chunkId = 0;
    private static int nextChunkId = 0;
    private static int totalChunks = 0;

    public static String getSignatureImage() {
        return signatureImage;
    }

    public static void setSignatureImage(String value) {
        // The null check runs in each text setter, which is what keeps the "" rule behind every
        // getter.
        signatureImage = value == null ? "" : value;
    }

    public static String getCardImage() {
        return cardImage;
    }

    public static void setCardImage(String value) {
        cardImage = value == null ? "" : value;
    }

    public static String getFaceImage() {
        return faceImage;
    }

    public static void setFaceImage(String value) {
        faceImage = value == null ? "" : value;
    }

    public static String getProcessedFaceImage() {
        return processedFaceImage;
    }

    public static void setProcessedFaceImage(String value) {
        processedFaceImage = value == null ? "" : value;
    }

    public static String getOvalFaceImage() {
        return ovalFaceImage;
    }

    public static void setOvalFaceImage(String value) {
        ovalFaceImage = value == null ? "" : value;
    }

    public static String getIdFrontImage() {
        return idFrontImage;
    }

    public static void setIdFrontImage(String value) {
        idFrontImage = value == null ? "" : value;
    }

    public static String getIdBackImage() {
        return idBackImage;
    }

    public static void setIdBackImage(String value) {
        idBackImage = value == null ? "" : value;
    }

    public static String getAutoCaptureValue() {
        return autoCaptureValue;
    }

    public static void setAutoCaptureValue(String value) {
        autoCaptureValue = value == null ? "" : value;
    }

    public static String getModelKey() {
        return modelKey;
    }

    public static void setModelKey(String value) {
        modelKey = value == null ? "" : value;
    }

    public static String getDefaultModelKey() {
        return defaultModelKey;
    }

    public static void setDefaultModelKey(String value) {
        defaultModelKey = value == null ? "" : value;
    }

    public static String getModelVersion() {
        return modelVersion;
    }

    public static void setModelVersion(String value) {
        modelVersion = value == null ? "" : value;
    }

    public static String getKeyUniqueId() {
        return keyUniqueId;
    }

    public static void setKeyUniqueId(String value) {
        keyUniqueId = value == null ? "" : value;
    }

    public static String getPreviousKeyUniqueId() {
        return previousKeyUniqueId;
    }

    public static void setPreviousKeyUniqueId(String value) {
        previousKeyUniqueId = value == null ? "" : value;
    }

    public static void setPreviousPublicKey(String value) {
        previousPublicKey = value == null ? "" : value;
    }

    public static String getUniqueId() {
        return uniqueId;
    }

    public static void setUniqueId(String value) {
        uniqueId = value == null ? "" : value;
    }

    public static String getModelData() {
        return modelData;
    }

    public static void setModelData(String value) {
        modelData = value == null ? "" : value;
    }

    public static void setFinalCheckSum(String value) {
        finalCheckSum = value == null ? "" : value;
    }

    public static int getChunkId() {
        return chunkId;
    }

    /**
     * The int setters have no null to map, so they assign directly.
     */
    public static void setChunkId(int value) {
        chunkId = value;
    }

    public static int getNextChunkId() {
        return nextChunkId;
    }

    public static void setNextChunkId(int value) {
        nextChunkId = value;
    }

    public static int getTotalChunks() {
        return totalChunks;
    }

    public static void setTotalChunks(int value) {
        totalChunks = value;
    }
}
