/*
 * Describes a frame animation as a folder of numbered PNG images plus a frame count and a
 * per-frame length; getPath(3) gives folder/3.png.
 */
package com.crashlytics.swing;

public class AnimationDefinition {

    private final int _numFrames;
    private final String _folderPath;
    private final int _frameLength;

    public AnimationDefinition(String folderPath, int numFrames, int frameLength) {
        _folderPath = folderPath;
        _numFrames = numFrames;
        _frameLength = frameLength;
    }

    public String getPath(int index) {
        return _folderPath + "/" + index + ".png";
    }

    public int getFrames() {
        return _numFrames;
    }

    public int getFrameLength() {
        return _frameLength;
    }
}
