/*
 * Wraps one Task for reporting to the JS side. Its JSON form comes straight from
 * Task.toJsonObject, and its full path joins the save folder with the name and extension.
 */
package com.lorlelia.majid.report;

import com.lorlelia.majid.database.elements.Task;
import com.lorlelia.majid.utils.helper.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the JS side is told of a task.
 */
public class ReportStructure {

    private final Task task;

    public ReportStructure(Task task) {
        this.task = task;
    }

    public JSONObject toJsonObject() throws JSONException {
        return task.toJsonObject();
    }

    public String absoluteSaveAddress() {
        return FileUtils.address(task.saveAddress, FileUtils.filenameJoinSuffix(task.name, task.extension));
    }
}
