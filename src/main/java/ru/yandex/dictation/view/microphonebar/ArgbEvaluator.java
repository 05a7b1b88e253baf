/*
 * Interpolates two packed ARGB ints for animations, one channel at a time. Each 8-bit channel
 * moves linearly by fraction and is truncated toward zero, and the four channels are packed back
 * into an int.
 */
package ru.yandex.dictation.view.microphonebar;

import com.nineoldandroids.animation.TypeEvaluator;

public class ArgbEvaluator implements TypeEvaluator<Object> {
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Integer boxes; any other type fails the cast.
        int startInt = (Integer) startValue;
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer) endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt  & 0xff;

        // Example: fraction 0.5 from 0x00 to 0xFF gives 0 + (int) 127.5 = 127.
        return (int)((startA + (int)(fraction * (endA - startA))) << 24) |
                (int)((startR + (int)(fraction * (endR - startR))) << 16) |
                (int)((startG + (int)(fraction * (endG - startG))) << 8) |
                (int)((startB + (int)(fraction * (endB - startB))));
    }
}
