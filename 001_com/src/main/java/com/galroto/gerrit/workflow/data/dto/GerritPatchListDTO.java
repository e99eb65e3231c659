/*
 * Adapts a Gerrit PatchList to PatchListDTO. The insertion and deletion counts are copied into the
 * builder at construction. The file list is built on first request from each patch entry's new
 * name, leaving out the "/COMMIT_MSG" entry, and is then cached. The modified-files count is the
 * size of that list, so the commit message entry is not counted.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.patch.PatchListEntry;

import java.util.List;

public class GerritPatchListDTO extends PatchListDTO {
  private final PatchList patchList;

  public GerritPatchListDTO(PatchList patchList) {
    super(new PatchListDTO.Builder().linesInserted(patchList.getInsertions()).linesDeleted(patchList.getDeletions()).files(null));
    this.patchList = patchList;
  }

  @Override
  public int getFilesModified() {
    return getFiles().size();
  }

  @Override
  public ImmutableList<String> getFiles() {
    if (files == null) {
      files = getFiles(patchList.getPatches());
    }
    return files;
  }

  /**
   * Iterables.transform and Iterables.filter are lazy; copyOf runs the name mapping and the
   * exclusion once and stores a fixed list.
   */
  private static ImmutableList<String> getFiles(final List<PatchListEntry> patches) {
    return ImmutableList.copyOf(Iterables.filter(Iterables.transform(patches, TO_PATCH_NAME), FILTER_OUT_COMMIT_MSG));
  }

  private static final Function<PatchListEntry, String> TO_PATCH_NAME = new Function<PatchListEntry, String>() {
    @Override
    public String apply(PatchListEntry input) {
      return input.getNewName();
    }
  };

  private static final Predicate<String> FILTER_OUT_COMMIT_MSG = new Predicate<String>() {
    @Override
    public boolean apply(String filname) {
      return !"/COMMIT_MSG".equals(filname);
    }
  };
}
