/*
 * Time interpolator that follows a cubic Bézier curve from (0,0) to (1,1), with two control points
 * given by the caller. The constructor turns the points into polynomial coefficients for x(t) and
 * y(t). getInterpolation finds the t whose x equals the input fraction, first by Newton's method
 * and then by bisection, and returns y at that t.
 */
package ru.yandex.dictation.view;

import android.animation.TimeInterpolator;
import android.graphics.PointF;

public class CubicBezierInterpolator implements TimeInterpolator {

    /**
     * Coefficients for these points: cx 0.87, bx -1.44, ax 1.57, and cy 0, by 3, ay -2, so x(1) =
     * y(1) = 1.
     */
    public static final TimeInterpolator EASE_BEZIER_INTERPOLATOR = new CubicBezierInterpolator(
            new PointF(0.29f, 0f),
            new PointF(0.1f, 1f)
    );

    private final PointF mP1;
    private final PointF mP2;

    private float mAx = 0f, mBx = 0f, mCx = 0f;
    private float mAy = 0f, mBy = 0f, mCy = 0f;


    public CubicBezierInterpolator(PointF p1, PointF p2) {
        mP1 = p1;
        mP2 = p2;
        calculatePolynoms();
    }

    /**
     * Power-basis form of the Bézier with fixed end points (0,0) and (1,1): c = 3·p1, b = 3·(p2 −
     * p1) − c, a = 1 − c − b.
     */
    private void calculatePolynoms() {
        mCx = 3 * mP1.x;
        mBx = 3 * (mP2.x - mP1.x) - mCx;
        mAx = 1 - mCx - mBx;

        mCy = 3 * mP1.y;
        mBy = 3 * (mP2.y - mP1.y) - mCy;
        mAy = 1 - mCy - mBy;
    }

    @Override
    public float getInterpolation(float fraction) {
        // A duration of 1 gives an x tolerance of 1/200 = 0.005.
        return getCubicBezierAtTime(fraction, 1);
    }

    private float getCubicBezierAtTime(float t, float duration) {
        return solve(t, solveEpsilon(duration));
    }

    // `ax t^3 + bx t^2 + cx t' expanded using Horner's rule.
    private float sampleCurveX(float t) {
        return ((mAx * t + mBx) * t + mCx) * t;
    }

    private float sampleCurveY(float t) {
        return ((mAy * t + mBy) * t + mCy) * t;
    }

    private float sampleCurveDerivativeX(float t) {
        return (3 * mAx * t + 2 * mBx) * t + mCx;
    }

    private float solveEpsilon(float duration) {
        return 1f / (200f * duration);
    }

    private float solve(float x, float epsilon) {
        return sampleCurveY(solveCurveX(x, epsilon));
    }

    private float fabs(float n) {
        if (n >= 0) {
            return n;
        } else {
            return 0 - n;
        }
    }

    // Given an x value, find a parametric value it came from.
    private float solveCurveX(float x, float epsilon) {
        float t0;
        float t1;
        float t2;
        float x2;
        float d2;
        int i;

        // First try a few iterations of Newton's method -- normally very fast.
        for (t2 = x, i = 0; i < 8; i++) {
            // Each Newton step starts from t = x and returns as soon as x(t) is within epsilon.
            x2 = sampleCurveX(t2) - x;
            if (fabs(x2) < epsilon) {
                return t2;
            }
            d2 = sampleCurveDerivativeX(t2);
            // A nearly flat x slope would make the step x2/d2 blow up, so the method switches to
            // bisection instead.
            if (fabs(d2) < 1e-6) {
                break;
            }
            t2 = t2 - x2 / d2;
        }


        // Fall back to the bisection method for reliability.
        t0 = 0.0f;
        t1 = 1.0f;
        t2 = x;

        // An input outside 0..1 is clamped to the nearest end parameter.
        if (t2 < t0) {
            return t0;
        }
        if (t2 > t1) {
            return t1;
        }

        while (t0 < t1) {
            x2 = sampleCurveX(t2);
            if (fabs(x2 - x) < epsilon) {
                return t2;
            }
            if (x > x2) {
                t0 = t2;
            } else {
                t1 = t2;
            }
            // Halves the bracket [t0, t1] that still contains the target x.
            t2 = (t1 - t0) * .5f + t0;
        }

        // Failure.
        return t2;
    }

}
