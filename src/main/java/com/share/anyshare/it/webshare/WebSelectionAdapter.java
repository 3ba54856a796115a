/*
 * Validates a list of discovered entries and turns it into a transfer selection. Validation runs
 * over every entry before any result is built, so one bad entry fails the whole call with an
 * IOException. If no directory is selected, the canonical files are returned in input order.
 * Otherwise, one selected directory must contain every other entry strictly below it. That
 * directory becomes the bundle root, and the remaining entries become its explicit descendants.
 */
package com.share.anyshare.it.webshare;

import com.share.anyshare.it.files.FileEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Converts explicit discovered entries into the neutral transfer model.
 *
 * <p>A selection is either a set of plain files, or one outermost directory bundle together with
 * its explicitly selected descendants.  A mixture of top-level files and a folder cannot start.
 */
public final class WebSelectionAdapter {
  /**
   * Validates every selected source and returns the neutral transfer inventory.
   *
   * @throws IOException for no selection, unavailable or changed selected sources, or a selection
   * that cannot be represented safely.
   */
  public SharedSelection prepare(List<FileEntry> explicitlySelectedEntries)
      throws IOException {
    // An empty list is rejected here, so later steps can assume at least one entry.
    if (explicitlySelectedEntries == null || explicitlySelectedEntries.isEmpty()) {
      throw new IOException("At least one explicit selection is required");
    }
    // From here on, every entry has a canonical path that is unique, has a matching display name,
    // and points to a readable source.
    List<ValidatedEntry> entries = validate(explicitlySelectedEntries);
    List<ValidatedEntry> directories = new ArrayList<>();
    for (ValidatedEntry entry : entries) {
      if (entry.entry.kind == FileEntry.Kind.DIRECTORY) directories.add(entry);
    }
    if (directories.isEmpty()) {
      File[] files = new File[entries.size()];
      for (int i = 0; i < entries.size(); i++) files[i] = entries.get(i).canonical;
      return new SharedSelection(files);
    }
    // Returns null when no directory encloses everything else. For example, folder /a with file
    // /b/x.txt, or two sibling folders /a and /b.
    ValidatedEntry bundleRoot = outermostSelectedDirectory(directories, entries);
    if (bundleRoot == null) {
      throw new IOException("A Web selection cannot mix top-level files with a directory bundle");
    }
    List<File> explicitDescendants = new ArrayList<>();
    for (ValidatedEntry entry : entries) {
      // The comparison is by identity, because each ValidatedEntry is created once per input
      // entry.
      if (entry == bundleRoot) continue;
      explicitDescendants.add(entry.canonical);
    }
    // A selection made of only the bundle directory has no descendants and is refused.
    if (explicitDescendants.isEmpty()) {
      throw new IOException("A directory bundle requires explicitly selected descendants");
    }
    return SharedSelection.withBundle(
        bundleRoot.entry.name, bundleRoot.canonical, explicitDescendants);
  }

  private static List<ValidatedEntry> validate(List<FileEntry> entries) throws IOException {
    List<ValidatedEntry> result = new ArrayList<>(entries.size());
    Set<String> canonicalPaths = new HashSet<>();
    for (FileEntry original : entries) {
      if (original == null) throw new IOException("Selection contains a null entry");
      if (original.file == null) throw new IOException("Selection entry has no source file");
      if (original.kind == FileEntry.Kind.APP) {
        throw new IOException("Installed-app labels cannot be preserved as Web files");
      }
      // The source path must already be canonical. A path with "..", a symbolic link or a relative
      // form differs from its canonical form and fails.
      File canonical = original.file.getCanonicalFile();
      if (!canonical.getPath().equals(original.file.getPath())) {
        throw new IOException("Selection source is not canonical: " + original.file);
      }
      // Paths are canonical at this point, so the same file selected twice yields the same string
      // and is caught.
      if (!canonicalPaths.add(canonical.getPath())) {
        throw new IOException("Selection contains a duplicate source: " + canonical);
      }
      // The display name must equal the last path segment. For example, an entry named "a.txt" for
      // /x/b.txt fails.
      if (original.name == null || original.name.isEmpty()
          || hasUnsafeDisplayCharacter(original.name)
          || !original.name.equals(canonical.getName())) {
        throw new IOException("Selection display name cannot be preserved: " + original.name);
      }
      if (original.kind == FileEntry.Kind.DIRECTORY) {
        if (!canonical.isDirectory() || !canonical.canRead()) {
          throw new IOException("Selected directory is not readable: " + canonical);
        }
        // The timestamp recorded at discovery must still match, so a folder edited since then is
        // refused.
        if (original.modified != canonical.lastModified()) {
          throw new IOException("Selected directory changed after discovery: " + canonical);
        }
      } else {
        if (!original.isReadableUnchangedFile()) {
          throw new IOException("Selected file is missing, unreadable, or changed: " + canonical);
        }
        if (!canonical.isFile()) {
          throw new IOException("Selected source is not a regular file: " + canonical);
        }
      }
      result.add(new ValidatedEntry(original, canonical));
    }
    return result;
  }

  /**
   * Each candidate directory is tested against every other entry, not just other directories. Any
   * entry outside the candidate disqualifies it. Among qualifying candidates, the shortest path
   * wins.
   */
  private static ValidatedEntry outermostSelectedDirectory(
      List<ValidatedEntry> directories, List<ValidatedEntry> entries) {
    ValidatedEntry root = null;
    for (ValidatedEntry candidate : directories) {
      boolean elementOfDifferentRoot = false;
      // A candidate qualifies only if every other selected entry lies strictly below it.
      for (ValidatedEntry other : entries) {
        if (other == candidate) continue;
        if (!strictlyBelow(candidate.canonical, other.canonical)) {
          elementOfDifferentRoot = true;
          break;
        }
      }
      if (elementOfDifferentRoot) continue;
      if (root == null || candidate.canonical.getPath().length() < root.canonical.getPath().length()) {
        root = candidate;
      }
    }
    return root;
  }

  private static boolean strictlyBelow(File root, File candidate) {
    String rootPath = root.getPath();
    // The separator is appended so that a prefix match stops at a path boundary. For example, root
    // /data/a becomes /data/a/. Then /data/ab fails the startsWith test and /data/a/x passes. The
    // length test excludes the root itself.
    if (!rootPath.endsWith(File.separator)) rootPath += File.separator;
    return candidate.getPath().length() > rootPath.length() && candidate.getPath().startsWith(rootPath);
  }

  private static boolean hasUnsafeDisplayCharacter(String name) {
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      // Rejects ASCII control characters below 0x20 and DEL (0x7F).
      if (ch < 0x20 || ch == 0x7F) return true;
    }
    return false;
  }

  /**
   * Pairs an input entry with its resolved canonical File. Both are required to be non-null.
   */
  private static final class ValidatedEntry {
    final FileEntry entry;
    final File canonical;

    ValidatedEntry(FileEntry entry, File canonical) {
      this.entry = Objects.requireNonNull(entry);
      this.canonical = Objects.requireNonNull(canonical);
    }
  }
}
