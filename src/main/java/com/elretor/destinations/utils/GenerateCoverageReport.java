package com.elretor.destinations.utils;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes the code coverage collected by an instrumented build to coverage.ec in the app's external
 * files folder. Builds without the JaCoCo agent only log that there is nothing to write.
 */
public final class GenerateCoverageReport {

    private GenerateCoverageReport() {
    }

    public static void write() {
        try {
            Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
            byte[] data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);

            File file = new File(MainApplication.getAppContext().getExternalFilesDir(null), "coverage.ec");
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Code coverage written to %s", file.getAbsolutePath());
        } catch (ClassNotFoundException e) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "This build has no code coverage agent");
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to write code coverage data");
        }
    }
}
