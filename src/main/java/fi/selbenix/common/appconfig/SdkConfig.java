package fi.selbenix.common.appconfig;

public interface SdkConfig {
    String getRichieAppId();
}
