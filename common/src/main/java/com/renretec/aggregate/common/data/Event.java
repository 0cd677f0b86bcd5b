/*
 * Keeps the identity fields fixed and a few extras mutable: creation time, a repeat count and the
 * acknowledgement and enrichment lists. Each set*Table method throws away its current list and
 * builds a new one by reading named fields from every record, so a table lacking those fields
 * makes DataRecord throw IllegalArgumentException. A non-Date value in a date field fails the cast
 * with ClassCastException.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.Acknowledgement;
import com.renretec.aggregate.common.event.Enrichment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One occurrence of an event: the context path it came from, its name, level, data table and id
 * (null when not stored). Acknowledgements and enrichments arrive as tables (in
 * Acknowledgement.FORMAT and Enrichment.FORMAT) and are kept as lists, empty by default.
 */
public class Event
{
    private final String context;
    private final String name;
    private final int level;
    private final DataTable data;
    private final Long id;
    /**
     * Null until setCreationtime is called; the constructor leaves it unset.
     */
    private Date creationtime;
    /**
     * Starts at 1, not 0, and changes only through setCount.
     */
    private int count = 1;
    private List<Acknowledgement> acknowledgements = new ArrayList<Acknowledgement>();
    private List<Enrichment> enrichments = new ArrayList<Enrichment>();

    public Event(String context, String name, int level, DataTable data, Long id)
    {
        this.context = context;
        this.name = name;
        this.level = level;
        this.data = data;
        this.id = id;
    }

    public String getContext()
    {
        return context;
    }

    public String getName()
    {
        return name;
    }

    public int getLevel()
    {
        return level;
    }

    public DataTable getData()
    {
        return data;
    }

    public Long getId()
    {
        return id;
    }

    public Date getCreationtime()
    {
        return creationtime;
    }

    public void setCreationtime(Date creationtime)
    {
        this.creationtime = creationtime;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public List<Acknowledgement> getAcknowledgements()
    {
        // Returns the live list, so changes made by a caller change this event.
        return acknowledgements;
    }

    public void setAcknowledgementsTable(DataTable table)
    {
        // A fresh list replaces the old one rather than clearing it, so a list obtained earlier
        // from getAcknowledgements keeps its old entries.
        acknowledgements = new ArrayList<Acknowledgement>();
        for (DataRecord rec : table)
        {
            // Reads fields author, time and text; time must hold a Date or null.
            acknowledgements.add(new Acknowledgement(rec.getString("author"), (Date) rec.getValue("time"), rec.getString("text")));
        }
    }

    public List<Enrichment> getEnrichments()
    {
        return enrichments;
    }

    public void setEnrichmentsTable(DataTable table)
    {
        enrichments = new ArrayList<Enrichment>();
        for (DataRecord rec : table)
        {
            // Argument order differs from the acknowledgement case: name, value, date, then
            // author.
            enrichments.add(new Enrichment(rec.getString("name"), rec.getString("value"), (Date) rec.getValue("date"), rec.getString("author")));
        }
    }
}
