/*
 * Describes one tab as Gson reads it from JSON, with keys mapped through SerializedName, and
 * derives normalized values from the raw fields. Product tags, identifier, pinning and springboard
 * settings each accept more than one input shape, and getters resolve them with fallbacks.
 * getSpringboardConfig caches its result in a private field that equals and hashCode also compare,
 * so their results can change once the cache is filled. Array fields are compared and hashed by
 * content.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TabConfiguration {
  /**
   * These are the integer pinning codes that getPinning returns. PINNING_NONE covers both a
   * missing pinning string and one it does not recognise.
   */
  public static final int PINNING_LEFT = 1;
  public static final int PINNING_NONE = 0;
  public static final int PINNING_RIGHT = 2;
  /**
   * This is the cache for getSpringboardConfig. It is set only when a non-null config is resolved,
   * so a null result is worked out again on each call.
   */
  private SpringboardConfig _springboardConfig;
  @SerializedName("analytics_data")
  @JsonAdapter(RawJsonAdapter.class)
  public String analyticsData;
  @SerializedName("editorial_picks")
  public EditorialPicksConfiguration editorialPicksConfiguration;
  /**
   * Without SerializedName, Gson fills this field from the JSON key that matches the field name.
   * setIdentifier can override it.
   */
  private String identifier;
  @SerializedName("main_product_tags")
  public String[] mainProductTags;
  public String name;
  @SerializedName("news_feed_config")
  public NewsFeedClientConfiguration newsFeedConfig;
  @SerializedName("organization_tag")
  public String organizationTag;
  /**
   * Holds the raw pinning text, which getPinning turns into one of the PINNING constants.
   */
  public String pinning;
  @SerializedName("product_tag")
  public String productTag;
  @SerializedName("product_tags")
  public String[] productTags;
  @SerializedName("publish_date_additional_secondary_product_tags")
  public String[] publishDateAdditionalSecondaryProductTags;
  @SerializedName("publish_date_timezone")
  public String publishDateTimezone;
  @SerializedName("related_push_topic_id")
  public String relatedPushTopicId;
  @SerializedName("secondary_product_tags")
  public String[] secondaryProductTags;
  @SerializedName("springboard_config")
  public SpringboardConfig springboardConfig;
  @SerializedName("springboard_tabs")
  public String[] springboardTabs;
  @SerializedName("title")
  public String title;
  public UrlContent urlContent;

  @Retention(RetentionPolicy.SOURCE)
  public @interface Pinning {
  }

  public TabConfiguration() {
  }

  /**
   * Prefers the productTags array. Otherwise it wraps productTag in a new one-element array, so a
   * productTag of "sport" gives ["sport"]. With both null it returns null.
   */
  public String[] getProductTags() {
    if (this.productTags != null) {
      return this.productTags;
    }
    if (this.productTag != null) {
      return new String[]{this.productTag};
    }
    return null;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  /**
   * An explicit or deserialized identifier wins. Otherwise the name is lowercased with
   * Locale.ROOT, so the result does not depend on the device locale, and its spaces are removed,
   * turning "Top News" into "topnews". With both null, a new random UUID is returned on every
   * call, so the value differs from call to call.
   */
  public String getIdentifier() {
    if (this.identifier != null) {
      return this.identifier;
    }
    if (this.name == null) {
      return UUID.randomUUID().toString();
    }
    return this.name.toLowerCase(Locale.ROOT).replace(" ", "");
  }

  /**
   * Returns true only when newsFeedConfig is set and productTags, productTag, mainProductTags and
   * secondaryProductTags are all null.
   */
  public boolean isNewsTab() {
    return (this.newsFeedConfig == null || getProductTags() != null || this.productTag != null || this.mainProductTags != null || this.secondaryProductTags != null) ? false : true;
  }

  /**
   * The match is case-sensitive. "left" gives 1 and "right" gives 2, while null, "Left" or any
   * other text gives 0.
   */
  public int getPinning() {
    if ("left".equals(this.pinning)) {
      return 1;
    }
    if ("right".equals(this.pinning)) {
      return 2;
    }
    return 0;
  }

  /**
   * Returns the cached value first. Otherwise it takes springboardConfig, or it wraps
   * springboardTabs as the first constructor argument with the other six null, and caches that
   * result. After caching, later changes to either field are not seen here.
   */
  public SpringboardConfig getSpringboardConfig() {
    SpringboardConfig spec;
    if (this._springboardConfig != null) {
      return this._springboardConfig;
    }
    if (this.springboardConfig != null) {
      this._springboardConfig = this.springboardConfig;
      return this.springboardConfig;
    } else if (this.springboardTabs != null) {
      spec = new SpringboardConfig(Arrays.asList(this.springboardTabs), null, null, null, null, null, null);
      this._springboardConfig = spec;
      return spec;
    } else {
      return null;
    }
  }

  /**
   * Leaves out title, relatedPushTopicId and the cached config. Null arrays print as null.
   */
  @Override
  public String toString() {
    String[] mainTags = this.mainProductTags;
    String mainTagsText = mainTags == null ? null : Arrays.toString(mainTags);
    String identifier = this.identifier;
    String name = this.name;
    String[] secondaryTags = this.secondaryProductTags;
    String secondaryTagsText = secondaryTags == null ? null : Arrays.toString(secondaryTags);
    String productTag = this.productTag;
    String[] tags = this.productTags;
    String tagsText = tags == null ? null : Arrays.toString(tags);
    String organizationTag = this.organizationTag;
    NewsFeedClientConfiguration newsFeedClientConfiguration = this.newsFeedConfig;
    UrlContent urlContent = this.urlContent;
    String[] additionalTags = this.publishDateAdditionalSecondaryProductTags;
    return "TabConfiguration{mainProductTags=" + mainTagsText + ", identifier='" + identifier + "', name='" + name + "', secondaryProductTags=" + secondaryTagsText + ", productTag='" + productTag + "', productTags=" + tagsText + ", organizationTag='" + organizationTag + "', newsFeedConfig=" + newsFeedClientConfiguration + ", urlContent='" + urlContent + "', publishDateAdditionalSecondaryProductTags=" + (additionalTags == null ? null : Arrays.toString(additionalTags)) + ", publishDateTimezone='" + this.publishDateTimezone + "', springboardTabs=" + Arrays.toString(this.springboardTabs) + ", springboardConfig=" + this.springboardConfig + ", pinning='" + this.pinning + "', editorialPicksConfiguration=" + this.editorialPicksConfiguration + ", analyticsData='" + this.analyticsData + "'}";
  }

  /**
   * Arrays are compared by content. The cached _springboardConfig also takes part, so two
   * otherwise equal objects differ if only one of them has resolved its springboard config.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TabConfiguration tabConfiguration = (TabConfiguration) obj;
    return Arrays.equals(this.mainProductTags, tabConfiguration.mainProductTags) && Objects.equals(this.identifier, tabConfiguration.identifier) && Objects.equals(this.name, tabConfiguration.name) && Objects.equals(this.title, tabConfiguration.title) && Arrays.equals(this.secondaryProductTags, tabConfiguration.secondaryProductTags) && Objects.equals(this.productTag, tabConfiguration.productTag) && Arrays.equals(this.productTags, tabConfiguration.productTags) && Objects.equals(this.organizationTag, tabConfiguration.organizationTag) && Objects.equals(this.newsFeedConfig, tabConfiguration.newsFeedConfig) && Objects.equals(this.urlContent, tabConfiguration.urlContent) && Arrays.equals(this.publishDateAdditionalSecondaryProductTags, tabConfiguration.publishDateAdditionalSecondaryProductTags) && Objects.equals(this.publishDateTimezone, tabConfiguration.publishDateTimezone) && Arrays.equals(this.springboardTabs, tabConfiguration.springboardTabs) && Objects.equals(this.springboardConfig, tabConfiguration.springboardConfig) && Objects.equals(this.pinning, tabConfiguration.pinning) && Objects.equals(this.editorialPicksConfiguration, tabConfiguration.editorialPicksConfiguration) && Objects.equals(this.analyticsData, tabConfiguration.analyticsData) && Objects.equals(this.relatedPushTopicId, tabConfiguration.relatedPushTopicId) && Objects.equals(this._springboardConfig, tabConfiguration._springboardConfig);
  }

  /**
   * Hashes the non-array fields with Objects.hash, then folds in each array's content hash with a
   * multiplier of 31, so the hash matches the content-based equals.
   */
  @Override
  public int hashCode() {
    return (((((((((Objects.hash(this.identifier, this.name, this.title, this.productTag, this.organizationTag, this.newsFeedConfig, this.urlContent, this.publishDateTimezone, this.springboardConfig, this.pinning, this.editorialPicksConfiguration, this.analyticsData, this.relatedPushTopicId, this._springboardConfig) * 31) + Arrays.hashCode(this.mainProductTags)) * 31) + Arrays.hashCode(this.secondaryProductTags)) * 31) + Arrays.hashCode(this.productTags)) * 31) + Arrays.hashCode(this.publishDateAdditionalSecondaryProductTags)) * 31) + Arrays.hashCode(this.springboardTabs);
  }
}
