/*
 * Pairs a SectionType with the title text shown for that section.
 */
package com.jaltaria.rcloud.fragment.home

data class HomeSection(val type: SectionType, val title: String)
