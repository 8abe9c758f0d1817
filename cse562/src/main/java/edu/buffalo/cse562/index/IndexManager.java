/*
 * Keeps one JDBM record file under db.indexDir for a database schema. For each table with declared
 * indexes, it holds a primary store of rows under Long ids and one secondary tree per
 * IndexDefinition. Stores and trees are opened lazily and cached by name. buildIndexes first opens
 * every store and tree through loadIndexes, then streams each table's .dat file into its primary
 * store, committing as it goes.
 */
package edu.buffalo.cse562.index;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.DataDecoder;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.data.DatumSerializer;
import edu.buffalo.cse562.eval.stream.FileScanOperator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdbm.PrimaryStoreMap;
import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.SecondaryTreeMap;

/* an instance of this indexes one database schema */
public class IndexManager {
    RecordManager file;
    Schema.Database db;
    /**
     * Keyed by the upper-cased table name, which is also the store's name in the record file.
     */
    HashMap<String, PrimaryStoreMap<Long, Datum[]>> tableIdx = new HashMap<String, PrimaryStoreMap<Long, Datum[]>>();
    /**
     * Keyed by IndexDefinition.getIndexID.
     */
    HashMap<String, SecondaryTreeMap<IndexDefinition.Key, Long, Datum[]>> secondaryIdx = new HashMap<
            String,
            SecondaryTreeMap<IndexDefinition.Key, Long, Datum[]>>();

    public IndexManager(Schema.Database db)
            throws IOException {
        file = RecordManagerFactory.createRecordManager(new File(db.indexDir, "indexFile").toString());
        this.db = db;
    }

    public void buildIndexes()
            throws IOException, SqlException {
        // The secondary trees are opened before any rows are inserted, so they exist on the
        // primary stores when the rows arrive.
        loadIndexes(true);
        for (Map.Entry<String, List<IndexDefinition>> tableIndexes : db.indexes.entrySet()) {
            String table = tableIndexes.getKey();
            // Reads pipe-delimited rows from <table>.dat under db.dataDir, decoded with the
            // table's catalog schema.
            FileScanOperator input = new FileScanOperator(db.getTable(table), new DataDecoder.CSV("\\|"), new File(
                    db.dataDir, table + ".dat"));
            System.out.println("Loading Index Table : " + table);
            PrimaryStoreMap<Long, Datum[]> index = getTable(table);
            int i = 0;
            while (!input.done()) {
                Datum[] row = input.read();
                index.putValue(row);
                i++;
                // Committing and clearing the cache every 1000 rows keeps pending and cached
                // records from growing with the whole file.
                if (i % 1000 == 0) {
                    file.commit();
                    file.clearCache();
                }
            }
            // Commits the remainder. With 2500 rows, commits happen at 1000 and 2000, and this one
            // covers the last 500.
            file.commit();
        }
    }

    public void loadIndexes() {
        loadIndexes(true);
    }

    protected void loadIndexes(boolean logStatus) {
        for (Map.Entry<String, List<IndexDefinition>> tableIndexes : db.indexes.entrySet()) {
            String table = tableIndexes.getKey();
            if (logStatus) {
                System.out.println("Initializing table store : " + table);
            }
            getTable(table);
            for (IndexDefinition indexDefn : tableIndexes.getValue()) {
                if (logStatus) {
                    System.out.println("   Initializing index : " + indexDefn.getIndexID());
                }
                getSecondaryIndex(indexDefn);
            }
        }
    }

    public void dumpIndexes() {
        for (Map.Entry<String, List<IndexDefinition>> tableIndexes : db.indexes.entrySet()) {
            String table = tableIndexes.getKey();
            System.out.println(" === Dumping " + table + " === ");
            for (Map.Entry<Long, Datum[]> row : getTable(table).entrySet()) {
                System.out.println("< " + row.getKey() + " > -> " + Datum.stringOfRow(row.getValue()));
            }
        }
    }

    public PrimaryStoreMap<Long, Datum[]> getTable(String tbl) {
        // Stores are named by the upper-cased table name, however a statement spells it.
        tbl = tbl.toUpperCase();
        if (!tableIdx.containsKey(tbl)) {
            Schema.Type[] schema = db.getTable(tbl).types();
            PrimaryStoreMap<Long, Datum[]> store = file.storeMap(tbl, new DatumSerializer(schema));
            tableIdx.put(tbl, store);
        }
        return tableIdx.get(tbl);
    }
    public void commit() throws IOException {
        file.commit();
    }

    public SecondaryTreeMap<IndexDefinition.Key, Long, Datum[]> getSecondaryIndex(IndexDefinition defn){
        // The tree is built on the table's primary store, named by the index ID, with the
        // definition as its key extractor.
        if(!secondaryIdx.containsKey(defn.getIndexID()))
            secondaryIdx.put(defn.getIndexID(), getTable(defn.getTableIndexID()).secondaryTreeMap(defn.getIndexID(), defn));
        return secondaryIdx.get(defn.getIndexID());
    }
}
