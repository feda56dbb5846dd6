package com.google.mediapipe.tasks.vision.core;

/** Stand-in for MediaPipe: how a task is fed. */
public enum RunningMode { IMAGE }
