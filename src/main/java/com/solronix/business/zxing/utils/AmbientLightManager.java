/*
 * Listens to the light sensor from construction until close and turns lux readings into torch
 * switches through the activity's CameraManager. A reading between 45 and 450 lux leaves the lamp
 * as it is, so it only switches after a clear change.
 */
package com.solronix.business.zxing.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.solronix.business.zxing.activity.CaptureActivity;
import com.solronix.business.zxing.camera.CameraManager;

/**
 * 环境光: where the phone has a light sensor, turns the camera's lamp on when it is too dark to
 * read a code and off again when it is bright; a code read puts the lamp out.
 */
public final class AmbientLightManager implements SensorEventListener {
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final CaptureActivity activity;
    private final SensorManager sensorManager;

    public AmbientLightManager(CaptureActivity activity) {
        this.activity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            // Without a light sensor no readings arrive, and only onDecodeSuccess and close touch
            // the lamp.
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For TYPE_LIGHT, values[0] is the light level in lux: 30 turns the lamp on, 200 leaves it
        // as it is, and 600 turns it off.
        float lux = event.values[0];
        if (lux <= TOO_DARK_LUX) {
            setTorch(true);
        } else if (lux >= BRIGHT_ENOUGH_LUX) {
            setTorch(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onDecodeSuccess() {
        // Listening goes on, so a later dark reading turns the lamp on again.
        setTorch(false);
    }

    /**
     * Stops listening to the sensor and puts the lamp out.
     */
    public void close() {
        // The sensor manager holds this listener, and with it the activity, until it is
        // unregistered here.
        sensorManager.unregisterListener(this);
        setTorch(false);
    }

    private void setTorch(boolean on) {
        // Read at each call; when it is null the switch is skipped.
        CameraManager cameraManager = activity.getCameraManager();
        if (cameraManager != null) {
            cameraManager.setTorch(on);
        }
    }
}
