package fi.selbenix.common.notifications;

import java.util.List;

public interface PushNotificationDataHandlerDataKeyProvider {
    List<String> getDataKeys();
}
