// Stand-in for firebase-jobdispatcher's Job and Job.Builder: what to run, under which tag, when.
package com.firebase.jobdispatcher;

public class Job {
    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final JobTrigger trigger;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        recurring = b.recurring;
        trigger = b.trigger;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private JobTrigger trigger;

        Builder() {}

        public Builder setService(Class<? extends JobService> service) { this.service = service; return this; }
        public Builder setTag(String tag) { this.tag = tag; return this; }
        public Builder setRecurring(boolean recurring) { this.recurring = recurring; return this; }
        public Builder setTrigger(JobTrigger trigger) { this.trigger = trigger; return this; }

        /**
         * No checks, unlike the library, whose build throws on a missing service or tag.
         */
        public Job build() { return new Job(this); }
    }
}
