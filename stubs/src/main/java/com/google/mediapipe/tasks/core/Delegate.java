package com.google.mediapipe.tasks.core;

/** Stand-in for MediaPipe: where inference would run. */
public enum Delegate { CPU }
