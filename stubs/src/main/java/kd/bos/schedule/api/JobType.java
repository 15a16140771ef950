// Stand-in for the host's job types: a business job run on a schedule, or a real-time job run when dispatched.
package kd.bos.schedule.api;

public enum JobType {
    BIZ, REALTIME
}
