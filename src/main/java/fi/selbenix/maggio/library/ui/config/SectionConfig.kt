/*
 * Holds a single CaseMode value as the setting for sections.
 */
package fi.selbenix.maggio.library.ui.config

data class SectionConfig(val case: CaseMode)
