// Stand-in for the push-messaging service's app options (application id, sender id, API key,
// project id), built with a Builder as the app does in TaxiApplication.initMessaging.
package messaging;

public class MessagingOptions {
    private final String applicationId;
    private final String senderId;
    private final String apiKey;
    private final String projectId;

    private MessagingOptions(Builder b) {
        applicationId = b.applicationId;
        senderId = b.senderId;
        apiKey = b.apiKey;
        projectId = b.projectId;
    }

    public String getApplicationId() { return applicationId; }
    public String getSenderId() { return senderId; }
    public String getApiKey() { return apiKey; }
    public String getProjectId() { return projectId; }

    public static class Builder {
        private String applicationId;
        private String senderId;
        private String apiKey;
        private String projectId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setSenderId(String value) { senderId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }

        public MessagingOptions build() {
            return new MessagingOptions(this);
        }
    }
}
