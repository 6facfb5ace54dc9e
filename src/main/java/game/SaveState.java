/*
 * Holds the player's saved progress and writes or reads it in two binary layouts. The legacy pair,
 * writeLegacy and readLegacy, carries position, direction, the sfxOn and vibrate bytes and a
 * checksum; the current pair, write and read, replaces those with best score, time and combo. Each
 * reader must consume fields in exactly its writer's order. Neither reader touches the fields that
 * only the other layout holds, so a state read one way keeps whatever values it already had for
 * the rest.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveState {

        public short maxHealth;

        public short health;

        public short[] gauges;

        public int killCount;

        public int maxCombo;

        public short energy;

        public short deathCount;

        public int money;

        public short gridX;

        public short gridY;
        public byte direction;
        public byte sfxOn;
        public byte vibrate;
        public short checksum;

        public int bestScore;
        public int bestTime;
        public int bestCombo;

        /**
         * Sizes the gauge array from Unit.getGaugeCount(); reading replaces it with the length
         * found in the stream.
         */
        public SaveState() {
                this.gauges = new short[Unit.getGaugeCount()];
        }

        /**
         * Goes straight to copyFrom, so the new state uses the other's gauge array rather than a
         * new one.
         */
        public SaveState(SaveState other) {
                copyFrom(other);
        }

        public void copyFrom(SaveState other) {
                this.maxHealth = other.maxHealth;
                this.health = other.health;
                // Assigns the array reference, so both states then share one gauge array and a
                // change through either shows in both.
                this.gauges = other.gauges;
                this.killCount = other.killCount;
                this.maxCombo = other.maxCombo;
                this.energy = other.energy;
                this.deathCount = other.deathCount;
                this.money = other.money;
                this.gridX = other.gridX;
                this.gridY = other.gridY;
                this.direction = other.direction;
                this.sfxOn = other.sfxOn;
                this.vibrate = other.vibrate;
                this.checksum = other.checksum;
                this.bestScore = other.bestScore;
                this.bestTime = other.bestTime;
                this.bestCombo = other.bestCombo;
        }

        /**
         * Requires both sfxOn and vibrate above zero; a freshly constructed state has both at 0
         * and is invalid.
         */
        public boolean isValid() {
                return (this.sfxOn > 0) && (this.vibrate > 0);
        }
        /**
         * Layout is 33 + 2n bytes for n gauges: the int gauge count, one short per gauge, then the
         * fixed fields, so 3 gauges give 39 bytes.
         */
        public void writeLegacy(DataOutputStream out)
                throws IOException {
                out.writeShort(this.maxHealth);
                out.writeShort(this.health);
                int len = this.gauges.length;
                out.writeInt(len);
                for (int i = 0; i < len; i++) {
                        out.writeShort(this.gauges[i]);
                }
                out.writeInt(this.killCount);
                out.writeInt(this.maxCombo);
                out.writeShort(this.energy);
                out.writeShort(this.deathCount);
                out.writeInt(this.money);
                out.writeShort(this.gridX);
                out.writeShort(this.gridY);
                out.writeByte(this.direction);
                out.writeByte(this.sfxOn);
                out.writeByte(this.vibrate);
                out.writeShort(this.checksum);
        }

        public void readLegacy(DataInputStream in)
                throws IOException {
                this.maxHealth = in.readShort();
                this.health = in.readShort();
                // The gauge count comes from the stream, so a negative value makes the allocation
                // throw and a large one allocates that many shorts.
                int len = in.readInt();
                this.gauges = new short[len];
                for (int i = 0; i < len; i++) {
                        this.gauges[i] = in.readShort();
                }
                this.killCount = in.readInt();
                this.maxCombo = in.readInt();
                this.energy = in.readShort();
                this.deathCount = in.readShort();
                this.money = in.readInt();
                this.gridX = in.readShort();
                this.gridY = in.readShort();
                this.direction = in.readByte();
                this.sfxOn = in.readByte();
                this.vibrate = in.readByte();
                this.checksum = in.readShort();
        }

        /**
         * Layout is 36 + 2n bytes for n gauges, so 3 gauges give 42; it matches the legacy layout
         * up to money, then the three best values follow as ints.
         */
        public void write(DataOutputStream out)
                throws IOException {
                out.writeShort(this.maxHealth);
                out.writeShort(this.health);
                int len = this.gauges.length;
                out.writeInt(len);
                for (int i = 0; i < len; i++) {
                        out.writeShort(this.gauges[i]);
                }
                out.writeInt(this.killCount);
                out.writeInt(this.maxCombo);
                out.writeShort(this.energy);
                out.writeShort(this.deathCount);
                out.writeInt(this.money);
                out.writeInt(this.bestScore);
                out.writeInt(this.bestTime);
                out.writeInt(this.bestCombo);
        }

        public void read(DataInputStream in)
                throws IOException {
                this.maxHealth = in.readShort();
                this.health = in.readShort();
                int len = in.readInt();
                this.gauges = new short[len];
                for (int i = 0; i < len; i++) {
                        this.gauges[i] = in.readShort();
                }
                this.killCount = in.readInt();
                this.maxCombo = in.readInt();
                this.energy = in.readShort();
                this.deathCount = in.readShort();
                this.money = in.readInt();
                this.bestScore = in.readInt();
                this.bestTime = in.readInt();
                this.bestCombo = in.readInt();
        }
}
