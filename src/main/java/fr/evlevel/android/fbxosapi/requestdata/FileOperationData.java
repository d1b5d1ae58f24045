package fr.evlevel.android.fbxosapi.requestdata;

import java.util.ArrayList;

import fr.evlevel.android.fbxosapi.entity.FileTask;

/**
 * Request bodies of the file operations. Every path is Base64 (NO_WRAP) encoded.
 */
public class FileOperationData {

    public static class Remove {
        public ArrayList<String> files;

        public Remove(String path) {
            files = new ArrayList<>(1);
            files.add(path);
        }

        public Remove(ArrayList<String> paths) {
            files = paths;
        }
    }

    public static class Extract {
        public String src;
        public String dst;

        public Extract(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }
    }

    public static class CreateDirectory {
        public String parent;
        public String dirname;

        public CreateDirectory(String parent, String dirname) {
            this.parent = parent;
            this.dirname = dirname;
        }
    }

    public static class Archive {
        public ArrayList<String> files;
        public String dst;

        public Archive(ArrayList<String> files, String dst) {
            this.files = files;
            this.dst = dst;
        }
    }

    public static class Rename {
        public String src;
        public String dst;

        /**
         * dst is the new name, not a path.
         */
        public Rename(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }
    }

    public static class Copy {
        /**
         * What to do when a file of the same name exists at the destination.
         */
        public enum ConflictMode {
            both
        }

        public ArrayList<String> files;
        public String dst;
        public ConflictMode mode;

        /**
         * The list is copied: the caller clears its clipboard list right after sending.
         */
        public Copy(ArrayList<String> files, String dst, ConflictMode mode) {
            this.files = new ArrayList<>(files);
            this.dst = dst;
            this.mode = mode;
        }
    }

    public static class Move {
        public ArrayList<String> files;
        public String dst;
        public Copy.ConflictMode mode;

        /**
         * The list is copied: the caller clears its clipboard list right after sending.
         */
        public Move(ArrayList<String> files, String dst, Copy.ConflictMode mode) {
            this.files = new ArrayList<>(files);
            this.dst = dst;
            this.mode = mode;
        }
    }

    public static class UpdateTaskState {
        public FileTask.State state;

        public UpdateTaskState(FileTask.State state) {
            this.state = state;
        }
    }
}
