/*
 * Enumerates the visual categories a banner component can be shown with.
 */
package com.torvavel.reporter.ui.components

enum class BannerKind { ATTENTION, DANGER, SUCCESS, INFO }
