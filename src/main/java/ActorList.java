/**
 * Growable array of GameObject references with a live count; slots beyond count are unused.
 * Capacity starts at 10 and grows by 20 whenever an add or insert would exceed it, copying the
 * existing entries. copyTo gives the target a larger array when its own is too small, and the
 * same count.
 */
public final class ActorList {

    public GameObject[] entities = new GameObject[10];
    public int count;

    public final void copyTo(ActorList target) {
        if (target.entities.length < count) {
            target.entities = new GameObject[entities.length];
        }
        System.arraycopy(entities, 0, target.entities, 0, count);
        target.count = count;
    }

    public final GameObject get(int i) {
        return entities[i];
    }

    public final void insert(GameObject val, int index) {
        if (count + 1 > entities.length) {
            GameObject[] newData = new GameObject[entities.length + 20];
            System.arraycopy(entities, 0, newData, 0, count);
            entities = null;
            entities = newData;
        }

        // Shifts entries from index onward up one slot; index must lie between 0 and count.
        System.arraycopy(entities, index, entities, index + 1, count - index);
        entities[index] = val;
        count++;
    }

    public final void add(GameObject val) {
        if (count + 1 > entities.length) {
            GameObject[] newData = new GameObject[entities.length + 20];
            System.arraycopy(entities, 0, newData, 0, count);
            entities = null;
            entities = newData;
        }
        entities[count++] = val;
    }

    public final void remove(GameObject val) {

        if (count == 1 && entities[0] == val) {
            count = 0;
            return;
        }

        int idx = -1;

        for (int i = 0; i < count; i++) {
            if (entities[i] == val) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            System.arraycopy(entities, idx + 1, entities, idx, count - (idx + 1));
            count--;
        }
    }

    public final void clear() {
        count = 0;
    }
}
