// The blending engine behind BashCalculator.processFrame: adjusts the frame's region, blends it
// with the base image, applies the effect and draws the grid, in place.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

// ordinals of BashCalculator's enums
enum Effect { NONE, GREY, BOW, MONO };
enum BlendMode { LIGHT, DARK, DIFF, FF, LKEEP, LCUT, MKEEP, MCUT, SKEEP, SCUT };
enum AspectRatio { SQUARE, THREE_FOUR };

// the centred crop of BashCalculator.getCenterByAspectRatio, kept inside the frame
static Rect centerByAspectRatio(const Mat &frame, int aspectRatio) {
    double ratio = (aspectRatio == THREE_FOUR) ? 0.75 : 1.0;
    Rect roi;
    if (frame.cols <= frame.rows) {
        int height = (int) (frame.cols * ratio);
        roi = Rect(0, frame.rows / 2 - height / 2, frame.cols, height);
    } else {
        int width = (int) (frame.rows / ratio);
        roi = Rect(frame.cols / 2 - width / 2, 0, width, frame.rows);
    }
    return roi & Rect(0, 0, frame.cols, frame.rows);
}

static void adjust(Mat &rgb, float contrast, int brightness, int saturation, int hue) {
    rgb.convertTo(rgb, -1, contrast, brightness);
    if (saturation == 0 && hue % 180 == 0) {
        return;
    }
    Mat hsv;
    cvtColor(rgb, hsv, COLOR_RGB2HSV);
    for (int y = 0; y < hsv.rows; y++) {
        Vec3b *row = hsv.ptr<Vec3b>(y);
        for (int x = 0; x < hsv.cols; x++) {
            row[x][0] = (uchar) (((row[x][0] + hue) % 180 + 180) % 180);
            row[x][1] = saturate_cast<uchar>(row[x][1] + saturation);
        }
    }
    cvtColor(hsv, rgb, COLOR_HSV2RGB);
}

static void blend(Mat &frame, const Mat &base, int blendMode) {
    switch (blendMode) {
        case LIGHT:
            max(frame, base, frame);
            return;
        case DARK:
            min(frame, base, frame);
            return;
        case DIFF:
            absdiff(frame, base, frame);
            return;
        case FF:
            addWeighted(frame, 0.5, base, 0.5, 0, frame);
            return;
    }
    // keyed modes: lights, mid-tones or shadows of the frame's luminance
    int low = (blendMode == LKEEP || blendMode == LCUT) ? 170 : (blendMode == MKEEP || blendMode == MCUT) ? 85 : 0;
    int high = (blendMode == LKEEP || blendMode == LCUT) ? 255 : (blendMode == MKEEP || blendMode == MCUT) ? 169 : 84;
    Mat luminance, inRangeMask;
    cvtColor(frame, luminance, COLOR_RGB2GRAY);
    inRange(luminance, Scalar(low), Scalar(high), inRangeMask);
    if (blendMode == LKEEP || blendMode == MKEEP || blendMode == SKEEP) {
        Mat kept = base.clone();
        frame.copyTo(kept, inRangeMask);
        kept.copyTo(frame);
    } else {
        base.copyTo(frame, inRangeMask);
    }
}

static void applyEffect(Mat &rgb, int effect, bool invert) {
    if (effect != NONE) {
        Mat luminance;
        cvtColor(rgb, luminance, COLOR_RGB2GRAY);
        if (effect == BOW) {
            threshold(luminance, luminance, 127, 255, THRESH_BINARY);
        }
        cvtColor(luminance, rgb, COLOR_GRAY2RGB);
        if (effect == MONO) {
            multiply(rgb, Scalar(1.0, 0.8, 0.6), rgb);
        }
    }
    if (invert) {
        bitwise_not(rgb, rgb);
    }
}

static void drawGrid(Mat &region) {
    Scalar white(255, 255, 255, 255);
    int w = region.cols, h = region.rows;
    rectangle(region, Rect(0, 0, w, h), white, 1);
    for (int i = 1; i < 3; i++) {
        line(region, Point(w * i / 3, 0), Point(w * i / 3, h - 1), white, 1);
        line(region, Point(0, h * i / 3), Point(w - 1, h * i / 3), white, 1);
    }
}

extern "C" JNIEXPORT void JNICALL
Java_com_dallaro_art_bonsaikam_calculators_BashCalculator_processFrame(
        JNIEnv *, jobject, jlong matAddr, jlong blendImageAddr, jlong workingBlendImageAddr,
        jboolean drawGridLines, jint effect, jboolean invertEffect, jint blendMode,
        jfloat contrastMod, jint brightnessMod, jint saturationMod, jint hueMod,
        jint aspectRatio, jboolean cropToAspectRatio) {
    Mat &frame = *(Mat *) matAddr;
    const Mat &base = *(Mat *) blendImageAddr;
    Mat &working = *(Mat *) workingBlendImageAddr;
    if (frame.empty()) {
        return;
    }

    Mat region = cropToAspectRatio ? frame(centerByAspectRatio(frame, aspectRatio)) : frame;
    bool hasAlpha = region.channels() == 4;
    Mat rgb;
    if (hasAlpha) {
        cvtColor(region, rgb, COLOR_RGBA2RGB);
    } else {
        rgb = region.clone();
    }

    adjust(rgb, contrastMod, brightnessMod, saturationMod, hueMod);

    if (!base.empty()) {
        if (working.empty() || working.size() != region.size() || working.channels() != region.channels()) {
            Mat converted;
            if (base.channels() == region.channels()) {
                converted = base;
            } else {
                cvtColor(base, converted, hasAlpha ? COLOR_RGB2RGBA : COLOR_RGBA2RGB);
            }
            resize(converted, working, region.size());
        }
        Mat baseRgb;
        if (hasAlpha) {
            cvtColor(working, baseRgb, COLOR_RGBA2RGB);
        } else {
            baseRgb = working;
        }
        blend(rgb, baseRgb, blendMode);
    }

    applyEffect(rgb, effect, invertEffect);

    if (hasAlpha) {
        cvtColor(rgb, region, COLOR_RGB2RGBA);
    } else {
        rgb.copyTo(region);
    }

    if (drawGridLines) {
        drawGrid(region);
    }
}
