package com.melvinia.android.medicalsensors;

import org.json.JSONObject;

/**
 * What the scripts hand MedicalSensors to hear about a reading: its result, its failure (or its
 * stop) and its progress.
 */
public interface ProgressListener {

    void success(JSONObject reading);

    void error(String message);

    void progress(JSONObject progress);
}
