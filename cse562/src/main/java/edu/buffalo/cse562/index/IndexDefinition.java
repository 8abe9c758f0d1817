/*
 * Describes one index over a table's rows and produces its keys for a JDBM secondary tree. The
 * constructor resolves each index column name to its position in the table's column list. buildKey
 * projects a row onto those positions, and JDBM reaches it through extractSecondaryKey.
 * KeySerializer stores a key as its datums followed by the roundUp flag, using the column types
 * from getKeySerializer. Keys sort column by column. A null component acts as an open bound whose
 * roundUp flag places it after or before every key that shares the prefix.
 */
package edu.buffalo.cse562.index;

import edu.buffalo.cse562.Schema;
import edu.buffalo.cse562.SqlException;
import edu.buffalo.cse562.data.Datum;
import edu.buffalo.cse562.data.DatumSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jdbm.SecondaryKeyExtractor;
import jdbm.Serializer;
import jdbm.SerializerInput;
import jdbm.SerializerOutput;

import net.sf.jsqlparser.statement.create.table.Index;

public class IndexDefinition implements SecondaryKeyExtractor<IndexDefinition.Key, Long, Datum[]> {
    public static class KeySerializer implements Serializer<Key> {
        DatumSerializer ds;
        public KeySerializer(Schema.Type[] schema){
            this.ds = new DatumSerializer(schema);
        }
        public Key deserialize(SerializerInput in) throws IOException {
            // The datums are read before the flag, mirroring serialize below. Changing either
            // order breaks keys already stored.
            return new Key(ds.deserialize(in), in.readBoolean());
        }
        public void serialize(SerializerOutput out, Key k) throws IOException {
            ds.serialize(out, k.key);
            out.writeBoolean(k.roundUp);
        }
    }

    public static class Key implements Comparable<Key>, java.io.Serializable {
        public final Datum[] key;
        public final boolean roundUp;
        public Key(Datum[] key) { this(key, false); }
        public Key(Datum[] key, boolean roundUp) {
            this.key = key;
            this.roundUp = roundUp;
        }

        @Override
        public int compareTo(Key other) {
            System.out.println("Compare: " + this.toString() + " <> " + other);
            // The loop runs over this key's length, and other is indexed at the same positions.
            for(int i=0; i<key.length; i++) {
                if(key[i] == null)
                    return roundUp? 1 : -1;
                if(other.key[i] == null)
                    return other.roundUp? -1 : 1;
                int ret = key[i].compareTo(other.key[i]);
                if(ret != 0)
                    return ret;
            }
            // When every component is equal, the roundUp key is the larger, so Key([5]) against
            // Key([5], true) gives -1.
            if(roundUp)
                return 1;
            if(other.roundUp)
                return -1;
            return 0;
        }
        @Override
        public String toString()
        {
            return Datum.stringOfRow(key) + (roundUp ? "{{ROUNDUP}}" : "");
        }
    };
    String tableName;
    String name;
    List<String> columns;
    List<Integer> columnIDs;
    Schema.Table tableColumns;

    public IndexDefinition(Index indexDefinition, Schema.Table tableColumns, String tableName)
            throws SqlException {
        this.tableName = tableName;
        this.name = indexDefinition.getName();
        this.tableColumns = tableColumns;
        // An index declared without a name is named PRIMARY.
        if (name == null)
            name = "PRIMARY";
        columns = new ArrayList<String>();
        columnIDs = new ArrayList<Integer>();
        for (Object co : indexDefinition.getColumnsNames()) {
            // Names are upper-cased before comparison, so the table's column names are expected in
            // upper case.
            String c = ((String) co).toUpperCase();
            int idx = 0;
            for (Schema.Column tc : tableColumns) {
                if (tc.name.name.equals(c)) {
                    break;
                }
                idx++;
            }
            // The search reached the end without a match, which means the column is not in the
            // table.
            if (idx >= tableColumns.size()) {
                throw new SqlException("Invalid column " + c + " for index : " + indexDefinition);
            }
            columns.add(c);
            columnIDs.add(idx);
        }
    }

    public String getName(){
        return name;
    }
    public String getIndexID(){
        // For example, table lineitem with an unnamed index gives LINEITEM___PRIMARY. This string
        // names the JDBM tree and is also the cache key in IndexManager.
        return (tableName + "___" + name).toUpperCase();
    }
    public String getTableIndexID(){
        return tableName.toUpperCase();
    }
    public List<String> getColumns(){
        return columns;
    }
    public Schema.Table getTableColumns(){
        return tableColumns;
    }

    public Key buildKey(Datum[] row){
        // The key holds the row's own Datum objects in index column order, and roundUp is false.
        Datum[] ret = new Datum[columnIDs.size()];
        for(int i=0; i<columnIDs.size(); i++){
            ret[i] = row[columnIDs.get(i)];
        }
        return new Key(ret);
    }

    @Override
    public Key extractSecondaryKey(Long primary, Datum[] row)
    {
        System.out.println(this.toString() + "Extracting key for " + row);
        return buildKey(row);
    }

    public Serializer<Datum[]> getTableSerializer(){
        return new DatumSerializer(tableColumns.types());
    }
    public Serializer<Key> getKeySerializer(){
        // Types are listed in index column order, matching the layout that buildKey produces.
        Schema.Type[] types = new Schema.Type[columnIDs.size()];
        for(int i=0; i<columnIDs.size(); i++){
            types[i] = tableColumns.get(columnIDs.get(i)).type;
        }
        return new KeySerializer(types);
    }
    @Override
    public String toString()
    {
        return getIndexID() + "@" + tableName + columns;
    }
}
