/*
 * Declares an empty final class that has no fields or methods.
 */
package fi.selbenix.maggio.library.news.cache;

public final class SectionSavedArticlesCacherKt {}
