// Stand-in of the host platform: kinds of scheduler jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
