package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveState {

        public short version;

        public short level;

        public short[] unlocked;

        public int gold;

        public int experience;

        public short wins;

        public short losses;

        public int playTime;

        public short lives;

        public short difficulty;
        public byte musicOn;
        public byte sfxOn;
        public byte vibrate;
        public short checksum;

        public int bestScore;
        public int bestTime;
        public int bestCombo;

        public SaveState() {
                this.unlocked = new short[Unit.getVersion()];
        }

        public SaveState(SaveState other) {
                copyFrom(other);
        }

        public void copyFrom(SaveState other) {
                this.version = other.version;
                this.level = other.level;
                this.unlocked = other.unlocked;
                this.gold = other.gold;
                this.experience = other.experience;
                this.wins = other.wins;
                this.losses = other.losses;
                this.playTime = other.playTime;
                this.lives = other.lives;
                this.difficulty = other.difficulty;
                this.musicOn = other.musicOn;
                this.sfxOn = other.sfxOn;
                this.vibrate = other.vibrate;
                this.checksum = other.checksum;
                this.bestScore = other.bestScore;
                this.bestTime = other.bestTime;
                this.bestCombo = other.bestCombo;
        }

        public boolean isValid() {
                return (this.sfxOn > 0) && (this.vibrate > 0);
        }
        public void writeLegacy(DataOutputStream out)
                throws IOException {
                out.writeShort(this.version);
                out.writeShort(this.level);
                int len = this.unlocked.length;
                out.writeInt(len);
                for (int i = 0; i < len; i++) {
                        out.writeShort(this.unlocked[i]);
                }
                out.writeInt(this.gold);
                out.writeInt(this.experience);
                out.writeShort(this.wins);
                out.writeShort(this.losses);
                out.writeInt(this.playTime);
                out.writeShort(this.lives);
                out.writeShort(this.difficulty);
                out.writeByte(this.musicOn);
                out.writeByte(this.sfxOn);
                out.writeByte(this.vibrate);
                out.writeShort(this.checksum);
        }

        public void read(DataInputStream in)
                throws IOException {
                this.version = in.readShort();
                this.level = in.readShort();
                int len = in.readInt();
                this.unlocked = new short[len];
                for (int i = 0; i < len; i++) {
                        this.unlocked[i] = in.readShort();
                }
                this.gold = in.readInt();
                this.experience = in.readInt();
                this.wins = in.readShort();
                this.losses = in.readShort();
                this.playTime = in.readInt();
                this.lives = in.readShort();
                this.difficulty = in.readShort();
                this.musicOn = in.readByte();
                this.sfxOn = in.readByte();
                this.vibrate = in.readByte();
                this.checksum = in.readShort();
        }

        public void write(DataOutputStream out)
                throws IOException {
                out.writeShort(this.version);
                out.writeShort(this.level);
                int len = this.unlocked.length;
                out.writeInt(len);
                for (int i = 0; i < len; i++) {
                        out.writeShort(this.unlocked[i]);
                }
                out.writeInt(this.gold);
                out.writeInt(this.experience);
                out.writeShort(this.wins);
                out.writeShort(this.losses);
                out.writeInt(this.playTime);
                out.writeInt(this.bestScore);
                out.writeInt(this.bestTime);
                out.writeInt(this.bestCombo);
        }

        public void readLegacy(DataInputStream in)
                throws IOException {
                this.version = in.readShort();
                this.level = in.readShort();
                int len = in.readInt();
                this.unlocked = new short[len];
                for (int i = 0; i < len; i++) {
                        this.unlocked[i] = in.readShort();
                }
                this.gold = in.readInt();
                this.experience = in.readInt();
                this.wins = in.readShort();
                this.losses = in.readShort();
                this.playTime = in.readInt();
                this.bestScore = in.readInt();
                this.bestTime = in.readInt();
                this.bestCombo = in.readInt();
        }
}
