/*
 * Binds the base context conversion to HistoryGuardEmailData as an injectable singleton, adding no
 * entries.
 */
package com.galroto.gerrit.template.hp;

import com.galroto.gerrit.template.ToBaseContextConverter;
import com.google.inject.Singleton;

@Singleton
public class HistoryGuardEmailDataToContextConverter extends ToBaseContextConverter<HistoryGuardEmailData> {
}
