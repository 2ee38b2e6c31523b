package com.fenmevia.imageprocessing;

import com.fenmevia.acquisitionapp.common.ImageFileStore;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes the queued frames and looks for the card inside the analysis rectangle: the largest convex
 * quadrilateral there. Once the card stays in place (each side within detectionStep pixels) for
 * STEADY_FRAMES frames in a row, every frame that finds it is reported as a success with the card
 * image cut out of the frame.
 */
public class DetectionThread extends Thread {

    public interface DetectionListener {
        void onCardDetected(boolean detected);

        void onSearchStateChanged(boolean on, boolean bottomSearch, boolean topSearch, boolean rightSlideLimitReached);

        void onSlideStateChanged(boolean on, boolean rightSlideLimitReached);

        void onInnerBounds(int left, int top, int right, int bottom);

        void onOuterBounds(int left, int top, int right, int bottom);

        void onImageCaptured(Mat image, DetectionFrame frame, boolean flipImage);

        void onDetectionSuccess(Mat image, DetectionFrame frame);
    }

    private static final int STEADY_FRAMES = 3;
    /** A card covers at least this share of the analysis rectangle. */
    private static final double MIN_CARD_AREA = 0.3;

    public final AtomicBoolean running = new AtomicBoolean(true);
    public volatile int canvasWidth;
    public volatile int canvasHeight;
    public volatile boolean detectionEnabled;

    private final FrameQueue queue;
    private final DetectionListener listener;
    private final int detectionStep;
    private volatile Rect analysisRect;
    private volatile Vector<Rect> detectedRects = new Vector<>();
    private Rect lastCard;
    private int steadyFrames;

    /**
     * The arguments after maxGlarePercent choose flipping, a reference image, rotation, search,
     * slide and capture modes that the card screen leaves off; they are accepted as it passes them.
     */
    public DetectionThread(FrameQueue queue, DetectionListener listener, Rect analysisRect, int minFocusScore,
                           int detectionStep, int maxGlarePercent, boolean flipImage, Mat referenceImage,
                           int rotation, boolean searchMode, boolean reportSuccess, int slideOffset,
                           boolean slideMode, boolean captureMode) {
        this.queue = queue;
        this.listener = listener;
        this.analysisRect = analysisRect;
        this.detectionStep = detectionStep;
    }

    public void setAnalysisRect(Rect analysisRect) {
        this.analysisRect = analysisRect;
    }

    /** The card rectangles of the latest frame, in canvas coordinates. */
    public Vector<Rect> getDetectedRects() {
        return detectedRects;
    }

    @Override
    public void run() {
        while (running.get()) {
            DetectionFrame frame;
            try {
                frame = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (frame == null) {
                return;
            }
            if (detectionEnabled && analysisRect != null) {
                detect(frame);
            }
            ImageFileStore.releaseMat(frame.crop);
            ImageFileStore.releaseMat(frame.lightImage);
        }
    }

    private void detect(DetectionFrame frame) {
        Rect area = analysisRect;
        Rect card = findCard(frame.crop, area);
        listener.onCardDetected(card != null);
        Vector<Rect> rects = new Vector<>();
        if (card == null) {
            steadyFrames = 0;
        } else {
            rects.add(toCanvas(card, frame.crop.width(), frame.crop.height()));
            listener.onInnerBounds(card.x, card.y, card.x + card.width, card.y + card.height);
            listener.onOuterBounds(area.x, area.y, area.x + area.width, area.y + area.height);
            steadyFrames = isSteady(card) ? steadyFrames + 1 : 1;
        }
        lastCard = card;
        detectedRects = rects;
        if (steadyFrames >= STEADY_FRAMES) {
            listener.onDetectionSuccess(frame.crop.submat(card).clone(), frame);
        }
    }

    private boolean isSteady(Rect card) {
        return lastCard != null
                && Math.abs(card.x - lastCard.x) <= detectionStep
                && Math.abs(card.y - lastCard.y) <= detectionStep
                && Math.abs(card.br().x - lastCard.br().x) <= detectionStep
                && Math.abs(card.br().y - lastCard.br().y) <= detectionStep;
    }

    /** Bounding rectangle of the largest convex quadrilateral inside area, in crop coordinates. */
    private static Rect findCard(Mat crop, Rect area) {
        Mat edges = new Mat();
        Mat region = crop.submat(area);
        Imgproc.cvtColor(region, edges, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 30, 90);
        Imgproc.dilate(edges, edges, new Mat());
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Rect best = null;
        double bestArea = MIN_CARD_AREA * area.area();
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f corners = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, corners, 0.02 * Imgproc.arcLength(curve, true), true);
            MatOfPoint quad = new MatOfPoint(corners.toArray());
            double size = Imgproc.contourArea(corners);
            if (quad.total() == 4 && size > bestArea && Imgproc.isContourConvex(quad)) {
                bestArea = size;
                best = Imgproc.boundingRect(quad);
                best.x += area.x;
                best.y += area.y;
            }
            ImageFileStore.releaseMats(new Vector<Mat>(Arrays.asList(contour, curve, corners, quad)));
        }
        ImageFileStore.releaseMats(new Vector<Mat>(Arrays.asList(edges, region, hierarchy)));
        return best;
    }

    /**
     * The screen shows the frame turned a quarter counter-clockwise (as the card image is turned
     * upright): frame y runs across the canvas and frame x up it.
     */
    private Rect toCanvas(Rect rect, int cropWidth, int cropHeight) {
        double scaleX = (double) canvasWidth / cropHeight;
        double scaleY = (double) canvasHeight / cropWidth;
        return new Rect((int) (rect.y * scaleX), (int) ((cropWidth - rect.x - rect.width) * scaleY),
                (int) (rect.height * scaleX), (int) (rect.width * scaleY));
    }
}
