/*
 * Holds the state behind a table editor: a working copy of a DataTable, a snapshot taken as its
 * baseline, display flags, and the mapping between grid cells and table fields and records, which
 * depends on horizontal or vertical layout. Changes to records are tracked by type in a weakly
 * keyed map. initBindings builds an expression evaluator and a binding processor whose thread pool
 * size grows with bindings times rows. Storage features (paging, row updates, many-to-many links,
 * field annotations cached per field and value) call named functions on a storage context. A table
 * must be present before reinit, updateVisibleFieldMapping or initBindings run, since each reads
 * dataTable directly.
 */
package com.renretec.aggregate.common.component.datatableeditor;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.BindingProcessor;
import com.renretec.aggregate.common.binding.DefaultBindingProcessor;
import com.renretec.aggregate.common.binding.ReferenceWriter;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Function;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.expression.function.AbstractFunction;
import com.renretec.aggregate.common.expression.function.Functions;
import com.renretec.aggregate.common.protocol.ServerConnectorProvider;
import com.renretec.aggregate.common.util.DialogManager;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.view.StorageHelper;
import com.renretec.aggregate.common.view.ViewFilterElement;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Within this class only changeTable and removeRecordsImpl take tableLock; other fields are plain
 * and read without locking, while modifiedRecords and visibleFieldMapping are synchronized
 * wrappers.
 */
public class DataTableEditorModel
{
    /**
     * Values stored in modifiedRecords; updateModifiedRecord decides how one type turns into
     * another when a record is touched again.
     */
    public static final int MODIFICATION_TYPE_ADDED = 0;
    public static final int MODIFICATION_TYPE_CHANGED = 1;
    public static final int MODIFICATION_TYPE_REMOVED = 2;

    /**
     * Model column indexes: in horizontal mode column 0 is the record-number column when record
     * numbers are shown, and in vertical full mode column 1 is the field group column when groups
     * are shown.
     */
    public static final int ROW_NUMBER_COLUMN = 0;
    public static final int FIELD_GROUP_COLUMN = 1;

    /**
     * In vertical full mode model column 0 shows field names, and convertModelToDataTableRecord
     * maps it to -1.
     */
    public static final int FIELD_NAME_COLUMN = 0;

    /**
     * Initial page size for storage paging, copied into storageRowsPerPage.
     */
    public static final int DEFAULT_ROWS_PER_PAGE = 50;

    /**
     * Working table shown by the editor; changeTable stores newTable.clone() here, setDataTable
     * stores the reference as given.
     */
    private DataTable dataTable;
    /**
     * Baseline set by reinit from a clone of dataTable after its format is split.
     */
    private DataTable original;
    private UserSettings userSettings = new UserSettings();
    private ReferenceWriter externalReferenceWriter;

    private boolean readOnly;
    private boolean dynamic;
    private boolean instantTableSaving;
    /**
     * When true, initBindings gives the binding processor its own thread pool; when false it
     * passes a null executor.
     */
    private boolean async = true;

    private String dataDescription;

    /**
     * These three flags are ORed together by isCurrentlyLocked.
     */
    private boolean lockedByPropertiesEditor;
    private boolean processingBindings;
    private boolean lockedByBinding;

    /**
     * Held while dataTable is replaced in changeTable and while each record is removed in
     * removeRecordsImpl.
     */
    private final ReentrantLock tableLock = new ReentrantLock();

    private AbstractDataTableEditorBindingProvider bindingSupport;
    protected BindingProcessor bindingProcessor;
    /**
     * Created in initBindings; until then changeTable, setContext and setContextManager skip
     * pushing the new table, context or manager into its default resolver.
     */
    private Evaluator bindingsEvaluator;

    private String entity;
    private Context context;
    private ContextManager contextManager;
    private CallerController callerController;
    private RemoteConnector connector;
    private ServerConnectorProvider connectorProvider;
    /**
     * Schema-to-resolver map merged into the evaluator by initBindings, where it cannot displace
     * an existing resolver other than the environment schema.
     */
    private Map<String, ReferenceResolver> referenceResolvers;

    private boolean fullMode;
    private boolean verticalMode;
    private boolean dataChanged;

    /**
     * Keys are held weakly, so an entry disappears once its DataRecord is no longer referenced
     * elsewhere; each single map call is synchronized.
     */
    private final Map<DataRecord, Integer> modifiedRecords = Collections.synchronizedMap(new WeakHashMap<DataRecord, Integer>());

    private boolean useWhiteBackground;
    private boolean disableVerticalMode;
    private boolean showNonReplicatedFields;
    private boolean showRecordNumbers;
    private boolean showReportButton=true;
    private boolean showFieldGroups;
    private boolean showAdvancedFields;
    private String hidingField;
    private String coloringField;
    private String helpId;
    private String helpText;
    private String dataExpression;
    private Long dataExpressionEvaluationPeriod;

    private Context storageContext;
    private String storageView;
    private String storageQuery;
    /**
     * Read by hasView and initBindings; starts false.
     */
    private Boolean isStorageContextDisabled = false;
    /**
     * Field name to (raw value to display text) cache, filled by calculateFieldAnnotation and read
     * by getFieldAnnotation.
     */
    private final Map<String,Map<Object, String>> annotations = new HashMap<>();
    private String storageTable;
    private DataTable storageColumns;
    /**
     * Filter elements of the storage view; prepareManyToManyLinkFilter appends them to its result
     * when addStorageFilters is set.
     */
    private List<ViewFilterElement> storageFilter = new LinkedList<>();
    private DataTable storageSorting;
    private DataTable storageBindings;
    /**
     * Session id returned by storageOpen; updateRows stores the id of the session it opens.
     */
    private Long storageSessionId;
    /**
     * Null means the total is unknown: canForward then returns true and toEnd and
     * correctFirstRowIndex leave the page unchanged.
     */
    private Integer storageTotalRows;
    private int storageRowsPerPage = DEFAULT_ROWS_PER_PAGE;
    /**
     * 1-based index of the first row on the current page; the paging methods never move it below
     * 1.
     */
    private int storageFirstRowIndex = 1;
    private Boolean showToolbar = true;
    /**
     * Null means the header is shown, as isShowHeader returns true for null.
     */
    private Boolean showHeader = null;
    private Boolean showLineNumbers = null;
    private Boolean horizontalScrolling = null;
    private Boolean reinitable = true;

    private String relation;
    protected String relationTable;

    private String ownerClassName;
    private String relatedClassName;
    /**
     * Read by insertManyToManyRelationRecords to decide whether this instance fills the instanceId
     * or the relatedId column of each link.
     */
    private Boolean relationOwner = false;
    private Object instanceId;
    private Boolean isInstanceFieldsShow = false;
    
    private float parallelBindingsPerRecord = 0.2f;
    private int maxParallelBindings = 20;
    /**
     * Table field indexes of visible fields in order; a field's position in this list is its model
     * column in horizontal mode or its model row in vertical mode.
     */
    private final List<Integer> visibleFieldMapping = Collections.synchronizedList(new ArrayList<Integer>());
    private boolean showInternalBorder = true;
    
    private String addRowTableAction;
    private String addRowTableActionInput;
    private String removeRowTableAction;
    private String removeRowTableActionInput;
    private String updateRowTableAction;
    private String updateRowTableActionInput;
    
    /**
     * One-shot flag: prepareManyToManyLinkFilter merges storageFilter into its result once and
     * then clears it.
     */
    private boolean addStorageFilters = false;
    private boolean editingInNewWindow = false;
    private DialogManager errorDialogManager;
    /**
     * Names of calculated view fields appended by checkCalculatedFields.
     */
    private List<String> calculatedFieldsList = new ArrayList<String>();
    
    
    
    /**
     * An explicitly set controller wins; otherwise the connector's controller is used, and null is
     * returned when neither is set.
     */
    public CallerController getCallerController()
    {
        return callerController != null ? callerController : (connector != null ? connector.getCallerController() : null);
    }

    public void setCallerController(CallerController callerController)
    {
        this.callerController = callerController;
    }
    
    /**
     * Rebuilds visibility, guarantees a table exists, splits its format, takes the baseline
     * snapshot and then picks the layout.
     */
    public void reinit()
    {       
        updateVisibleFieldMapping();
        if(getDataTable() == null)
            changeTable(new SimpleDataTable());
        
        // The snapshot is cloned after the split, so original and dataTable start from the same
        // format state.
        getDataTable().splitFormat();
        setOriginal(getDataTable().clone());

        // Example: a format with min 1 and max 1 record gives vertical mode; min 0 and max 1 gives
        // horizontal; disableVerticalMode overrides both to horizontal.
        boolean shouldUseVerticalMode = ((getDataTable().getFormat().getMinRecords() == 1 && getDataTable().getFormat().getMaxRecords() == 1) || isInstanceFieldsShow());
        setVerticalMode(shouldUseVerticalMode && !isDisableVerticalMode());
    }
    
    public Map<String,Map<Object, String>> getAnnotations()
    {
        return annotations;
    }
    
    /**
     * With records present a field counts as visible if the format of any record shows it, since
     * each record's own format is checked; with no records the table format alone decides.
     * Example: field 2 hidden in record 0 but shown in record 1 is listed.
     */
    public void updateVisibleFieldMapping()
    {
        visibleFieldMapping.clear();
        for (int i = 0; i < dataTable.getFieldCount(); i++)
        {
            if(dataTable.getRecordCount() > 0)
            {
                for (int j = 0; j < dataTable.getRecordCount(); j++)
                {
                    FieldFormat ff = dataTable.getRecord(j).getFormat(i);
                    if (!shouldHide(ff))
                    {
                        visibleFieldMapping.add(i);
                        // Stops scanning records for this field, so each field index is added at
                        // most once.
                        break;
                    }
                }
            }
            else
            {
                FieldFormat ff = dataTable.getFormat().getField(i);
                if (!shouldHide(ff))
                {
                    visibleFieldMapping.add(i);
                }
            }
            
        }
    }

    /**
     * A hidden field is always hidden; a non-replicated field is hidden unless
     * showNonReplicatedFields is on; an advanced field is hidden unless showAdvancedFields is on.
     */
    private boolean shouldHide(FieldFormat ff)
    {
        if (ff.isHidden())
        {
            return true;
        }
        
        if (!isShowNonReplicatedFields() && ff.isNotReplicated())
        {
            return true;
        }
        
        if (!isShowAdvancedFields() && ff.isAdvanced())
        {
            return true;
        }
        
        return false;
    }

    /**
     * Returns whether the new format equals the previous one, false when there was no previous
     * table. Pads the copy up to the format minimum, resets group and advanced flags, and picks
     * the coloring field from the new format.
     */
    public boolean changeTable(DataTable newTable)
    {
        getTableLock().lock();

        try
        {
            // Computed before dataTable is replaced, because it compares against the old format.
            boolean sameFormat = Util.equals(dataTable != null ? dataTable.getFormat() : null, newTable.getFormat());
            dataTable = newTable.clone();
            // Corrects record count if it's less than minimum to avoid undefined values
            while (dataTable.getRecordCount() < dataTable.getFormat().getMinRecords())
            {
                dataTable.addRecord();
            }
            
            if (bindingsEvaluator != null)
            {
                bindingsEvaluator.getDefaultResolver().setDefaultTable(dataTable);
            }
            
            // The field is set directly rather than through setShowAdvancedFields, so the
            // visibility list is not rebuilt here; reinit rebuilds it.
            this.showFieldGroups = false;
            this.showAdvancedFields = false;
            for (FieldFormat ff : dataTable.getFormat())
            {
                // Each matching 'C' inline-data field overwrites the previous choice, so the last
                // one in format order wins; without a match coloringField keeps its former value.
                if (ff.getType() == 'C' && ff.isInlineData())
                {
                    coloringField = ff.getName();
                }
                
                if (ff.getGroup() != null)
                {
                    this.showFieldGroups = true;
                }
            }

            return sameFormat;
        }
        finally
        {
            getTableLock().unlock();
        }
    }
    
    public void shutdown()
    {
        stopBindingProcessor();
    }
    
    public void stopBindingProcessor()
    {
        if (bindingProcessor != null)
        {
            bindingProcessor.stop();
        }
    }
    
    /**
     * Builds the evaluator on the current table, context manager and context, merges external
     * resolvers, registers two custom functions, replaces any running binding processor and starts
     * the new one. Errors while stopping or starting are logged, not thrown.
     */
    public void initBindings()
    {
        if (hasBindings() || hasView() || isStorageContextDisabled()) // Create binding processor if data table or view have bindings, or record view needs annotations
        {
            bindingsEvaluator = DataTableUtils.createEvaluator(getDataTable(), getContextManager(), getContext());
            if (getCallerController() != null)
            {
                bindingsEvaluator.getDefaultResolver().setCallerController(getCallerController());
            }
            
            // Applying external reference resolvers (if provided)
            if(referenceResolvers != null)
            {
                // A schema with no resolver yet is installed; an existing environment-schema
                // resolver is replaced with a debug log; any other existing resolver is kept and
                // an error is logged.
                for(String schema : referenceResolvers.keySet())
                {
                    boolean override = true;
                    if(bindingsEvaluator.getResolver(schema) != null)
                    {
                        if(schema.equals(Evaluator.ENVIRONMENT_SCHEMA))
                        {
                            Log.BINDINGS.debug("Override existing resolver for schema: " + schema);
                        }
                        else
                        {
                            Log.BINDINGS.error("Trying to override existing resolver for schema: " + schema);
                            override = false;
                        }
                    }
                    if(override)
                    {
                        bindingsEvaluator.setResolver(schema, referenceResolvers.get(schema));
                    }
                }
            }

            // Registered after resolvers are merged; each registration takes the current value of
            // its function field.
            bindingsEvaluator.registerCustomFunction("absolute", absoluteFunction);
            bindingsEvaluator.registerCustomFunction("hasResolver", hasResolverFunction);
            
            try
            {
                // Stops the processor from an earlier call, so repeated initialization does not
                // leave two processors running.
                stopBindingProcessor();
            }
            catch (Exception ex)
            {
                Log.BINDINGS.error("Error stopping binding processor", ex);
            }
            
            // Zero bindings or zero rows count as 1, so an empty table still yields a positive
            // product.
            int bindingCount = getDataTable().getFormat().getBindings().size() > 0 ? getDataTable().getFormat().getBindings().size() : 1;
            int rowCount = getDataTable().getRecordCount() > 0 ? getDataTable().getRecordCount() : 1;
            
            // Example: 3 bindings, 20 rows and 0.2 give 12 threads; 10 bindings and 50 rows give
            // 100, capped at maxParallelBindings 20; 1 binding and 1 row give 0.2, truncated to 0
            // and raised to 1.
            float parallelBindings = (float) bindingCount * (float) rowCount * parallelBindingsPerRecord;

            int poolSize = Math.max(1, (int) Math.min(parallelBindings, maxParallelBindings));
            
            Log.DATATABLEEDITOR.debug("Pool size for table with " + bindingCount + " bindings and " + rowCount + " rows: " + poolSize);
            
            ThreadPoolExecutor executionService = null;
            
            if (isAsync())
            {
                // Core and maximum size are equal and the queue is unbounded, so extra work waits
                // in the queue rather than adding threads; with core timeout allowed, threads idle
                // for 10 seconds exit.
                executionService = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("DTEBindingExecutor"));
                executionService.allowCoreThreadTimeOut(true);
            }
            
            DefaultBindingProcessor processor = new DefaultBindingProcessor(getBindingSupport(), bindingsEvaluator, executionService);
            processor.setDisableStartupConcurrency(true);
            setBindingProcessor(processor);
            
            try
            {
                getBindingProcessor().start();
            }
            catch (Throwable ex)
            {
                Log.BINDINGS.error("Error starting binding processor", ex);
            }
        }

    }
    
    /**
     * True when the table format declares bindings or a periodic data expression is configured.
     */
    public boolean hasBindings()
    {
        return getDataTable().getFormat().getBindings().size() > 0 || hasDataExpression();
    }
    
    /**
     * Does nothing in this class.
     */
    public void initView()
    {
    }


    /**
     * Asks the storage context for filter records via storageLinkedInstancesFilter and wraps each
     * as a ViewFilterElement. If that call fails, the warning is logged and the empty table yields
     * no link filters.
     */
    public List<ViewFilterElement> prepareManyToManyLinkFilter(Context storageContext, Object instanceId, String ownerClassName, String relatedClassName, String relationName, boolean isRelationOwner, boolean selected)
    {
        DataTable filters = new SimpleDataTable();
        try
        {
            filters = storageContext.callFunction("storageLinkedInstancesFilter", getCallerController(), new Object[] { instanceId, ownerClassName, relatedClassName, relationName, isRelationOwner, selected });
        }
        catch (ContextException ex)
        {
            Log.DATATABLEEDITOR.warn(ex.getMessage(), ex);
        }

        List<ViewFilterElement> mmStorageFilters = new ArrayList<>();

        for (DataRecord filter : filters)
        {
            mmStorageFilters.add(new ViewFilterElement(filter));
        }
        
        // Appends current storage filter elements not already present by equals, then clears the
        // flag so the next call returns link filters only.
        if(isAddStorageFilters())
        {
            for (ViewFilterElement filterElement : getStorageFilter())
            {
                if(!mmStorageFilters.contains(filterElement))
                    mmStorageFilters.add(filterElement);
            }
            
            setAddStorageFilters(false);
        }
        
        return mmStorageFilters;
    }

    /**
     * Each index is removed under its own lock acquisition, and the lock is released before the
     * removal is recorded in modifiedRecords; indexes are applied in array order to the table as
     * it stands at that moment.
     */
    protected void removeRecordsImpl(int[] r)
    {
        for (int i : r)
        {
            DataRecord removedRecord;
            
            getTableLock().lock();
            
            try
            {
                removedRecord = getDataTable().removeRecord(i);
            }
            finally
            {
                getTableLock().unlock();
            }
            
            if (removedRecord != null)
            {
                // A record that was tracked as added drops out of the map entirely; see
                // updateModifiedRecord.
                updateModifiedRecord(removedRecord, MODIFICATION_TYPE_REMOVED);
            }
        }
    }
    
    /**
     * Removal happens only when the table currently holds more records than its format minimum.
     */
    public void removeRecord(int[] r)
    {
        if (getDataTable().getRecordCount() > getDataTable().getFormat().getMinRecords())
        {
            removeRecordsImpl(r);
        }
    }

    /**
     * Builds one group filter that ORs primary-key EQUALS conditions for every selected instance,
     * opens a storage session on the storage table with it, fetches rows 1 to n and runs an
     * UpdateViewCellTask per row with the lowercased field name. Any exception is logged as a
     * warning, not thrown.
     */
    public void updateRows(LinkedList<Object> selectedInstances, String fieldName, char fieldType, Object value)
    {

        try
        {
            ViewFilterElement storageFilters = new ViewFilterElement();
            storageFilters.setType(ViewFilterElement.TYPE_GROUP);
            
            for(Object selectedInstance : selectedInstances)
            {
                ViewFilterElement storageFilter = new ViewFilterElement();
                storageFilter.setColumn(getPrimaryKeyName());
                storageFilter.setOperation("EQUALS");
                storageFilter.setValue(selectedInstance.toString());
                
                storageFilters.addNested(storageFilter);
                
                storageFilter.setLogical(ViewFilterElement.LOGICAL_OR);
                
            }
    
            DataTable openResult = getStorageContext().callFunction("storageOpen", getCallerController(), new Object[] { null, null, null, getStorageTable(), null, storageFilters.toDataTable(), null, false });

            // The new session id is read from field id of the first result record and kept in
            // storageSessionId.
            Long sessionID = openResult.rec().getLong("id");
            
            setStorageSessionId(sessionID);
            
            getStorageContext().callFunction("storageGet", getCallerController(), new Object[] { sessionID, 1, selectedInstances.size() });
            
            // Row numbers passed to the tasks are 1-based, matching the range requested from
            // storageGet.
            for (Integer i = 1; i <= selectedInstances.size(); i++)
            {
                UpdateViewCellTask update = new UpdateViewCellTask(this, 
                        getCallerController(), 
                        i, 
                        fieldName.toLowerCase(), 
                        fieldType, 
                        value);
                update.call();
            }
        }
        catch (Exception ex)
        {
            Log.DATATABLE.warn(ex.getMessage(), ex);
        }
    }

    /**
     * Links the selection to the model's own instanceId.
     */
    public void insertManyToManyRelationRecords(LinkedList<Object> selectedInstances)
    {
        insertManyToManyRelationRecords(selectedInstances, getInstanceId());
    }

    /**
     * Null or empty selection makes no storage call. Any failure of storageLinkInstances is
     * rethrown as IllegalStateException carrying the original message and cause.
     */
    public void insertManyToManyRelationRecords(LinkedList<Object> selectedInstances, Object instanceId)
    {
        if (selectedInstances == null || selectedInstances.isEmpty())
        {
            return;
        }

        DataTable relatedIds = new SimpleDataTable(StorageHelper.FORMAT_RELATED_IDS);

        for (Object selectedInstance : selectedInstances)
        {
            // Example: as owner with instanceId 7 and selection 42, the link record holds
            // instanceId 7 and relatedId 42; otherwise it holds relatedId 7 and instanceId 42.
            if (isRelationManyToManyOwn())
            {
                relatedIds.addRecord().setValue("instanceId", instanceId).setValue("relatedId", selectedInstance);
            }
            else
            {
                relatedIds.addRecord().setValue("relatedId", instanceId).setValue("instanceId", selectedInstance);
            }
        }

        try
        {
            getStorageContext().callFunction("storageLinkInstances", getCallerController(), new Object[] { getOwnerClassName(), getRelatedClassName(), getRelation(), relatedIds });
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Runs the insert task synchronously on the calling thread; for a many-to-many relation each
     * instanceId in the task's result is then linked to the model's instance. Any exception
     * becomes IllegalStateException.
     */
    public boolean insertViewRecords(DataTable records) throws IllegalStateException
    {
        boolean success = false;
        InsertViewRecordTask insertTask = new InsertViewRecordTask(this, getCallerController(), records);
        try
        {
            success = insertTask.call();
            if (isRelationManyToMany())
            {
                DataTable result = insertTask.getResultRecord();
                LinkedList<Object> selectedInstances = new LinkedList<>();
                for (DataRecord insertRecords : result)
                {
                    selectedInstances.add(insertRecords.getValue("instanceId"));
                }
                insertManyToManyRelationRecords(selectedInstances);
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        
        return success; 
    }

    public void updateView()
    {
        updateView(true);
    }

    /**
     * Returns false in this class and ignores its argument.
     */
    public boolean updateView(boolean async)
    {
        return false;
    }

    public boolean updateViewSorting(String sortingField, boolean ascending, int firstRowIndex, int rowCount)
    {
        return false;
    }

    /**
     * A storage view exists only with a storage context set and storage not disabled.
     */
    public boolean hasView()
    {
        return storageContext != null && !isStorageContextDisabled();
    }

    /**
     * Row indexes are 1-based. Example: total 120, first 51, 50 per page gives 120 − 101 = 19 >= 0,
     * so forward is possible; total 101 gives 0, and row 101 is still ahead. With first 101 it gives
     * −31, so it is not. An unknown total always allows forward.
     */
    public boolean canForward()
    {
        return storageTotalRows == null || storageTotalRows - (storageFirstRowIndex + storageRowsPerPage) >= 0;
    }

    /**
     * Example: 120 total rows and 50 per page give first row 71, showing rows 71 to 120; 30 total
     * rows give -19, clamped to 1.
     */
    public void toEnd()
    {
        if (storageTotalRows == null)
        {
            return;
        }

        storageFirstRowIndex = storageTotalRows - storageRowsPerPage + 1;

        if (storageFirstRowIndex < 1)
        {
            storageFirstRowIndex = 1;
        }
    }

    public boolean canBackward()
    {
        return storageFirstRowIndex > 1;
    }

    /**
     * Example: first row 51 with 50 per page moves to 1; first row 31 gives -19, clamped to 1.
     */
    public void backward()
    {
        storageFirstRowIndex -= storageRowsPerPage;

        if (storageFirstRowIndex < 1)
        {
            storageFirstRowIndex = 1;
        }
    }

    public void toStart()
    {
        storageFirstRowIndex = 1;
    }

    /**
     * Moves one page regardless of canForward and then clamps. Example: total 120, first 101, 50
     * per page gives 151, which exceeds 120 and becomes 70.
     */
    public void forward()
    {
        storageFirstRowIndex += storageRowsPerPage;
        correctFirstRowIndex();
    }
    
    /**
     * Acts only when the total is known and the first row lies past it; otherwise the index is
     * left as is.
     */
    public void correctFirstRowIndex()
    {
        if (storageTotalRows != null && storageFirstRowIndex > storageTotalRows)
        {
            storageFirstRowIndex = storageTotalRows - storageRowsPerPage;
            
            if (storageFirstRowIndex < 1)
            {
                storageFirstRowIndex = 1;
            }
        }
    }

    /**
     * Example: an expression with period 0 or a null period counts as having no data expression.
     */
    public boolean hasDataExpression()
    {
        return getDataExpression() != null && getDataExpressionEvaluationPeriod() != null && getDataExpressionEvaluationPeriod() > 0;
    }

    /**
     * Maps a grid cell to a table field index, or -1 for cells with no field. In vertical mode the
     * model row selects the field and the column is ignored; in horizontal mode the column does,
     * shifted by one when record numbers are shown.
     */
    public int convertModelToDataTableField(int row, int column)
    {
        if(isVerticalMode())
        {
            if (row == -1)
                return -1;
            if(getVisibleFieldMapping().size() <= row)
                return -1;
            else
                return getVisibleFieldMapping().get(row);
        }
                
        if (column == -1)
        {
            return -1;
        }
        
        if (column == ROW_NUMBER_COLUMN && isShowRecordNumbers())
        {
            return -1;
        }
        
        // Example: with record numbers shown and visible mapping [0, 2, 5], column 2 maps to list
        // position 1, which is field 2; a column past the list end makes List.get throw
        // IndexOutOfBoundsException.
        return getVisibleFieldMapping().get(column - (isShowRecordNumbers() ? 1 : 0));
    }

    /**
     * In vertical mode every value cell belongs to record 0, while field-name and field-group
     * columns in full mode and column -1 give -1; in horizontal mode the row is the record index.
     */
    public int convertModelToDataTableRecord(int row, int column)
    {
        if(isVerticalMode())
        {
            if(isFullMode())
            {
                if(column == FIELD_NAME_COLUMN)
                    return -1;
                
                if(isFullMode() && isShowFieldGroups() && column == FIELD_GROUP_COLUMN)
                    return -1;
            }
            
            if(column == -1)
                return -1;
            
            return 0;
        }
            
        return row;
    }
        
    /**
     * Unknown fields give -1. In vertical mode the result is the value column regardless of field:
     * 2 in full mode with groups, 1 in full mode without, 0 otherwise. In horizontal mode it is
     * the field's position in the visible list plus the record-number column, or -1 for a hidden
     * field.
     */
    public int convertDataTableToModelColumn(String field)
    {
        int column = getDataTable().getFormat().getFieldIndex(field);
        if (column == -1)
        {
            return -1;
        }
        
        if(isVerticalMode())
        {
            if(isFullMode())
            {
                return isShowFieldGroups() ? 2 : 1;
            }

            return 0;
        }
            
        int index = getVisibleFieldMapping().indexOf(column);
        // Example: mapping [0, 2, 5] and field index 5 give position 2, returned as 3 when record
        // numbers are shown.
        return index != -1 ? index + (isShowRecordNumbers() ? 1 : 0) : -1;
    }
    
    /**
     * In vertical mode the row is the field's position in the visible list and the record is
     * ignored; a null or unknown field gives -1. In horizontal mode the record index is the row.
     */
    public int convertDataTableToModelRow(int record, String field)
    {
        if(isVerticalMode())
        {
            if (field == null)
                return -1;
            
            int column = getDataTable().getFormat().getFieldIndex(field);
            if (column == -1)
                return -1;
            
            return getVisibleFieldMapping().indexOf(column);
        }
        
        return record;
    }

    /**
     * Only full horizontal mode with record numbers shown has a record-number cell, and only in
     * column 0.
     */
    public boolean isRecordNumberCell(int column)
    {
        if(isFullMode() && !isVerticalMode() && isShowRecordNumbers() && column == ROW_NUMBER_COLUMN)
            return true;
        
        return false;
    }
    
    public boolean isFieldNameCell(int column)
    {
        if(isVerticalMode() && isFullMode() && column == FIELD_NAME_COLUMN)
            return true;
        
        return false;
    }
    
    public boolean isFieldGroupCell(int column)
    {
        if(isVerticalMode() && isFullMode() && isShowFieldGroups() && column == FIELD_GROUP_COLUMN)
            return true;
        
        return false;
    }

    public boolean hasAdvancedSettings()
    {
        return getDataTable().getFormat().isAdvanced();
    }

    /**
     * Example: a format with min 1 and max 1 record never allows adding or removing, whatever
     * readOnly says.
     */
    public boolean canAddAndRemoveRecords()
    {
        TableFormat format = getDataTable().getFormat();
        return !isReadOnly() && format.getMinRecords() != format.getMaxRecords() && !format.isUnresizable();
    }
    
    /**
     * Vertical mode edits a single record, so adding is refused there as well as when the table is
     * at its maximum.
     */
    public boolean canAddRecord()
    {
        return !isVerticalMode() && getDataTable().getRecordCount() < getDataTable().getFormat().getMaxRecords();
    }
    
    /**
     * Also refused when no row is selected, signaled by -1.
     */
    public boolean canRemoveRecord(int selectedRow)
    {
        return !isVerticalMode() && getDataTable().getRecordCount() > getDataTable().getFormat().getMinRecords() && selectedRow != -1;
    }

    /**
     * Uses storageColumns when it holds rows, otherwise fetches columns through storageColumns on
     * the storage context. A failed call is logged and gives null, as does a column table with no
     * primary-key record.
     */
    public String getPrimaryKeyName()
    {
        DataTable columns = null;
        
        if (storageColumns != null && storageColumns.getRecordCount() > 0)
        {
            columns = storageColumns;
        }
        else
        {
            try
            {
                columns = getStorageContext().callFunction("storageColumns", getCallerController(), new Object[] { getStorageTable() });
            }
            catch (ContextException ex)
            {
                Log.DATATABLEEDITOR.warn(ex.getMessage(), ex);
            }
        }
        
        if (columns != null)
        {
            DataRecord rec = columns.select("primaryKey", true);
            
            if (rec != null)
            {
                return rec.getString("name");
            }
        }
        
        return null;
    }
    
    /**
     * Untracked records take the given type. For a tracked record only removal changes the entry:
     * added then removed drops it, changed then removed becomes removed. Adding or changing a
     * tracked record keeps its entry, so an added record edited later stays added; unknown types
     * are ignored.
     */
    public void updateModifiedRecord(DataRecord record, int type)
    {
        if (modifiedRecords.containsKey(record))
        {
            switch (type)
            {
                case MODIFICATION_TYPE_REMOVED:
                    Integer existingType = modifiedRecords.get(record);
                    // The stored Integer is unboxed here, so the comparisons are on int values.
                    if (existingType == MODIFICATION_TYPE_ADDED)
                    {
                        modifiedRecords.remove(record);
                    }
                    else if (existingType == MODIFICATION_TYPE_CHANGED)
                    {
                        modifiedRecords.put(record, MODIFICATION_TYPE_REMOVED);
                    }
            }
        }
        else
            switch (type)
            {
                case MODIFICATION_TYPE_ADDED:
                    modifiedRecords.put(record, MODIFICATION_TYPE_ADDED);
                    break;
                case MODIFICATION_TYPE_CHANGED:
                    modifiedRecords.put(record, MODIFICATION_TYPE_CHANGED);
                    break;
                case MODIFICATION_TYPE_REMOVED:
                    modifiedRecords.put(record, MODIFICATION_TYPE_REMOVED);
                    break;
            }
    }

    public void clearModifiedRecords()
    {
        modifiedRecords.clear();
    }

    /**
     * Null means the record is not tracked.
     */
    public Integer getModificationType(DataRecord rec)
    {
        return modifiedRecords.get(rec);
    }

    public DataTable getDataTable()
    {
        return dataTable;
    }

    /**
     * Stores the reference as given, without the cloning, padding and evaluator update that
     * changeTable performs.
     */
    public void setDataTable(DataTable dataTable)
    {
        this.dataTable = dataTable;
    }

    public int getRecordCount()
    {
        return dataTable.getRecordCount();
    }

    public DataTable getOriginal()
    {
        return original;
    }

    public void setOriginal(DataTable original)
    {
        this.original = original;
    }

    public UserSettings getUserSettings()
    {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings)
    {
        this.userSettings = userSettings;
    }

    public ReferenceWriter getExternalReferenceWriter()
    {
        return externalReferenceWriter;
    }

    public void setExternalReferenceWriter(ReferenceWriter externalReferenceWriter)
    {
        this.externalReferenceWriter = externalReferenceWriter;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isDynamic()
    {
        return dynamic;
    }

    public void setDynamic(boolean dynamic)
    {
        this.dynamic = dynamic;
    }

    public boolean isInstantTableSaving()
    {
        return instantTableSaving;
    }
    
    public void setInstantTableSaving(boolean instantTableSaving)
    {
        this.instantTableSaving = instantTableSaving;
    }

    public boolean isAsync()
    {
        return async;
    }

    public void setAsync(boolean async)
    {
        this.async = async;
    }
    
    public String getDataDescription()
    {
        return dataDescription;
    }

    public void setDataDescription(String dataDescription)
    {
        this.dataDescription = dataDescription;
    }

    public boolean isLockedByPropertiesEditor()
    {
        return lockedByPropertiesEditor;
    }

    public void setLockedByPropertiesEditor(boolean lockedByPropertiesEditor)
    {
        this.lockedByPropertiesEditor = lockedByPropertiesEditor;
    }

    public boolean isProcessingBindings()
    {
        return processingBindings;
    }

    public void setProcessingBindings(boolean processingBindings)
    {
        this.processingBindings = processingBindings;
    }

    public boolean isLockedByBinding()
    {
        return lockedByBinding;
    }

    public void setLockedByBinding(boolean lockedByBinding)
    {
        this.lockedByBinding = lockedByBinding;
    }

    public ReentrantLock getTableLock()
    {
        return tableLock;
    }

    public AbstractDataTableEditorBindingProvider getBindingSupport()
    {
        return bindingSupport;
    }
    
    public void setBindingSupport(AbstractDataTableEditorBindingProvider bindingSupport)
    {
        this.bindingSupport = bindingSupport;
    }
    
    public BindingProcessor getBindingProcessor()
    {
        return bindingProcessor;
    }

    public void setBindingProcessor(BindingProcessor bindingProcessor)
    {
        this.bindingProcessor = bindingProcessor;
    }
    
    public String getEntity()
    {
        return entity;
    }
    
    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public Context getContext()
    {
        return context;
    }
    
    /**
     * Also redirects an existing evaluator's default resolver; absoluteFunction reads this field
     * on each call, so it follows the new context.
     */
    public void setContext(Context context)
    {
        this.context = context;
        
        if (bindingsEvaluator != null)
        {
            bindingsEvaluator.getDefaultResolver().setDefaultContext(context);
        }
    }

    public ContextManager getContextManager()
    {
        return contextManager;
    }
    
    public void setContextManager(ContextManager contextManager)
    {
        this.contextManager = contextManager;
        
        if (bindingsEvaluator != null)
        {
            bindingsEvaluator.getDefaultResolver().setContextManager(contextManager);
        }
    }
    
    public boolean isVerticalMode()
    {
        return verticalMode;
    }

    /**
     * Private: only reinit decides the layout.
     */
    private void setVerticalMode(boolean verticalMode)
    {
        this.verticalMode = verticalMode;
    }

    public boolean isDataChanged()
    {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged)
    {
        this.dataChanged = dataChanged;
    }

    public Map<DataRecord, Integer> getModifiedRecords()
    {
        return modifiedRecords;
    }

    public boolean isFullMode()
    {
        return fullMode;
    }
    
    public void setFullMode(boolean fullMode)
    {
        this.fullMode = fullMode;
    }

    public boolean isDisableVerticalMode()
    {
        return disableVerticalMode;
    }

    public void setDisableVerticalMode(boolean disableVerticalMode)
    {
        this.disableVerticalMode = disableVerticalMode;
    }
    
    public boolean isShowNonReplicatedFields()
    {
        return showNonReplicatedFields;
    }

    public void setShowNonReplicatedFields(boolean showNonReplicatedFields)
    {
        this.showNonReplicatedFields = showNonReplicatedFields;
    }

    public boolean isShowRecordNumbers()
    {
        return showRecordNumbers;
    }
    
    public boolean isShowFieldGroups()
    {
        return showFieldGroups;
    }
    
    public boolean isShowAdvancedFields()
    {
        return showAdvancedFields;
    }

    /**
     * The old value is boxed to compare through Util.equals; the visible list is rebuilt only when
     * the flag really changes.
     */
    public void setShowAdvancedFields(boolean showAdvancedFields)
    {
        Object old = this.showAdvancedFields;
        this.showAdvancedFields = showAdvancedFields;
        
        if (!Util.equals(old, showAdvancedFields))
        {
            updateVisibleFieldMapping();
        }
    }

    public boolean isShowBindings()
    {
        return dataTable.getFormat().isBindingsEditable();
    }

    public void setShowRecordNumbers(boolean showRecordNumbers)
    {
        this.showRecordNumbers = showRecordNumbers;
    }
    
    public boolean isShowReportButton()
    {
        return showReportButton;
    }
    
    public void setShowReportButton(boolean showReportButton)
    {
        this.showReportButton = showReportButton;
    }

    public String getHidingField()
    {
        return hidingField;
    }

    public void setHidingField(String hidingField)
    {
        this.hidingField = hidingField;
    }
    
    public String getColoringField()
    {
        return coloringField;
    }
    
    public boolean isUseWhiteBackground()
    {
        return useWhiteBackground;
    }

    public void setUseWhiteBackground(boolean useWhiteBackground)
    {
        this.useWhiteBackground = useWhiteBackground;
    }
    
    public String getHelpId()
    {
        return helpId;
    }

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }
    
    /**
     * Returns null only when there is no help text and no table quality or timestamp. Otherwise
     * quality and timestamp are appended with resource-string labels, separated by one space.
     * Example: no help text and quality 192 give just the quality label followed by ": 192".
     */
    public String getHelpText()
    {
        if (helpText == null && (dataTable == null || (dataTable.getQuality() == null && dataTable.getTimestamp() == null)))
        {
            return null;
        }
        
        String text = helpText != null ? helpText : new String();
        
        if (dataTable != null)
        {
            if (dataTable.getQuality() != null)
            {
                text += (text.length() > 0 ? " " : "") + Cres.get().getString("quality") + ": " + dataTable.getQuality();
            }
            
            if (dataTable.getTimestamp() != null)
            {
                // The timestamp is formatted with the user settings' date-time pattern.
                Format format = getUserSettings().createDateFormatter(getUserSettings().getDateTimePattern(), null);
                text += (text.length() > 0 ? " " : "") + Cres.get().getString("timestamp") + ": " + format.format(dataTable.getTimestamp());
            }
        }
        
        return text;
    }

    public void setHelpText(String helpText)
    {
        this.helpText = helpText;
    }

    public String getDataExpression()
    {
        return dataExpression;
    }

    public void setDataExpression(String dataExpression)
    {
        this.dataExpression = dataExpression;
    }

    public Long getDataExpressionEvaluationPeriod()
    {
        return dataExpressionEvaluationPeriod;
    }

    public void setDataExpressionEvaluationPeriod(Long dataExpressionEvaluationPeriod)
    {
        this.dataExpressionEvaluationPeriod = dataExpressionEvaluationPeriod;
    }

    public List<Integer> getVisibleFieldMapping()
    {
        return visibleFieldMapping;
    }

    /**
     * The field is not final, so a replacement set here is what initBindings registers on its next
     * run.
     */
    public Function getAbsoluteFunction()
    {
        return absoluteFunction;
    }

    public void setAbsoluteFunction(Function absoluteFunction)
    {
        this.absoluteFunction = absoluteFunction;
    }

    /**
     * True while any of the properties editor, binding processing or a binding holds the table.
     */
    public boolean isCurrentlyLocked()
    {
        return isLockedByPropertiesEditor() || isProcessingBindings() || isLockedByBinding();
    }
    
    public RemoteConnector getConnector()
    {
        return connector;
    }

    public void setConnector(RemoteConnector connector)
    {
        this.connector = connector;
    }

    public ServerConnectorProvider getConnectorProvider()
    {
        return connectorProvider;
    }

    public void setConnectorProvider(ServerConnectorProvider connectorProvider)
    {
        this.connectorProvider = connectorProvider;
    }

    public Map<String, ReferenceResolver> getReferenceResolvers()
    {
        return referenceResolvers;
    }

    public void setReferenceResolvers(Map<String, ReferenceResolver> referenceResolvers)
    {
        this.referenceResolvers = referenceResolvers;
    }
    
    public float getParallelBindingsPerRecord()
    {
        return parallelBindingsPerRecord;
    }
    
    /*
        parallelBindingsPerRecord — share of a binding executor thread per binding of each record;
        binding executor pool size = min(bindings * rows * parallelBindingsPerRecord, maxParallelBindings), but at least 1
    */
    public void setParallelBindingsPerRecord(float parallelBindingsPerRecord)
    {
        // No range check: a value at or below 0 still yields a pool of 1 through the max(1, ...)
        // in initBindings.
        this.parallelBindingsPerRecord = parallelBindingsPerRecord;
    }

    public int getMaxParallelBindings()
    {
        return maxParallelBindings;
    }

    /*
        maxParallelBindings — upper limit of the binding executor pool size
    */
    public void setMaxParallelBindings(int maxParallelBindings)
    {
        // A value at or below 0 also ends as a pool of 1, since the minimum is raised to 1.
        this.maxParallelBindings = maxParallelBindings;
    }
    
    /**
     * Resolves a path against the model's current context and returns the found context's path;
     * with no context or no match the argument comes back unchanged. The first parameter must be
     * non-null because toString is called on it.
     */
    private Function absoluteFunction = new AbstractFunction(Functions.GROUP_CONTEXT_RELATED, "String path", "String")
    {
        @Override
        public Object execute(Evaluator evaluator, EvaluationEnvironment environment, Object... parameters) throws EvaluationException
        {
            String path = parameters[0].toString();
            
            if (context == null)
            {
                return path;
            }
            
            Context con = context.get(path);
            return con != null ? con.getPath() : path;
        }
    };
    
    /**
     * Reports whether the evaluator running the expression has a resolver for the given schema, so
     * external resolvers added in initBindings are visible to it.
     */
    private final Function hasResolverFunction = new AbstractFunction(Functions.GROUP_SYSTEM,"String schema", "Boolean")
    {
        @Override
        public Object execute(Evaluator evaluator, EvaluationEnvironment environment, Object... parameters) throws EvaluationException
        {
            return evaluator.getResolver(parameters[0].toString()) != null;
        }
    };

    public Context getStorageContext()
    {
        return storageContext;
    }

    public void setStorageContext(Context storageContext)
    {
        this.storageContext = storageContext;
    }

    public Boolean isStorageContextDisabled()
    {
        return isStorageContextDisabled;
    }

    public void setStorageContextDisabled(Boolean isStorageContextDisabled)
    {
        this.isStorageContextDisabled = isStorageContextDisabled;
    }

    public String getStorageView()
    {
        return storageView;
    }

    public void setStorageView(String storageView)
    {
        this.storageView = storageView;
    }

    public String getStorageQuery()
    {
        return storageQuery;
    }

    public void setStorageQuery(String storageQuery)
    {
        this.storageQuery = storageQuery;
    }

    public String getStorageTable()
    {
        return storageTable;
    }

    public void setStorageTable(String storageTable)
    {
        this.storageTable = storageTable;
    }

    public DataTable getStorageColumns()
    {
        return storageColumns;
    }

    public void setStorageColumns(DataTable storageColumns)
    {
        this.storageColumns = storageColumns;
    }

    public List<ViewFilterElement> getStorageFilter()
    {
        return storageFilter;
    }

    public void setStorageFilter(List<ViewFilterElement> storageFilter)
    {
        this.storageFilter = storageFilter;
    }

    public void setAddStorageFilters(boolean addStorageFilters)
    {
        this.addStorageFilters = addStorageFilters;
    }

    public boolean isAddStorageFilters()
    {
        return addStorageFilters;
    }

    public DataTable getStorageSorting()
    {
        return storageSorting;
    }

    public void setStorageSorting(DataTable storageSorting)
    {
        this.storageSorting = storageSorting;
    }

    public Long getStorageSessionId()
    {
        return storageSessionId;
    }

    public void setStorageSessionId(Long storageSessionId)
    {
        this.storageSessionId = storageSessionId;
    }

    public Integer getStorageTotalRows()
    {
        return storageTotalRows;
    }

    public void setStorageTotalRows(Integer storageTotalRows)
    {
        this.storageTotalRows = storageTotalRows;
    }

    public int getStorageFirstRowIndex()
    {
        return storageFirstRowIndex;
    }

    public void setStorageFirstRowIndex(int storageFirstRowIndex)
    {
        this.storageFirstRowIndex = storageFirstRowIndex;
    }

    public int getStorageRowsPerPage()
    {
        return storageRowsPerPage;
    }

    public void setStorageRowsPerPage(int storageRowsPerPage)
    {
        this.storageRowsPerPage = storageRowsPerPage;
    }

    public void setStorageBindings(DataTable storageBindings)
    {
        this.storageBindings = storageBindings;
    }

    public DataTable getStorageBindings()
    {
        return storageBindings;
    }
    
    /**
     * Failures whose root cause is an InterruptedException are logged only at debug level, and
     * only when debug is enabled; everything else is logged as an error.
     */
    public void reportError(String message, Exception ex)
    {
        if (ExceptionUtils.getRootCause(ex) instanceof InterruptedException)
        {
            if (Log.DATATABLEEDITOR.isDebugEnabled())
            {
                Log.DATATABLEEDITOR.debug(message, ex);
            }
        }
        else
        {
            Log.DATATABLEEDITOR.error(message, ex);
        }
    }
    
    /**
     * After logging, shows an error dialog only for a caller controller of type web and only when
     * an error dialog manager has been set.
     */
    public void reportError(String message, Exception ex, boolean synchronous)
    {
        reportError(message, ex);
        if(getCallerController() != null && "web".equalsIgnoreCase(getCallerController().getType()) && errorDialogManager != null)
        {
            errorDialogManager.showError(ex, Cres.get().getString("error"), synchronous);
        }
    }

    public boolean isShowToolbar()
    {
        return showToolbar;
    }

    public void setShowToolbar(boolean showToolbar)
    {
        this.showToolbar = showToolbar;
    }

    /**
     * Defaults to true while no value is set; isShowLineNumbers and isHorizontalScrolling, by
     * contrast, return null when unset.
     */
    public Boolean isShowHeader()
    {
        return showHeader != null ? showHeader : true;
    }

    public void setShowHeader(Boolean showHeader)
    {
        this.showHeader = showHeader;
    }

    public Boolean isShowLineNumbers()
    {
        return showLineNumbers;
    }

    public void setShowLineNumbers(Boolean showLineNumbers)
    {
        this.showLineNumbers = showLineNumbers;
    }

    public Boolean isHorizontalScrolling()
    {
        return horizontalScrolling;
    }

    public void setHorizontalScrolling(Boolean horizontalScrolling)
    {
        this.horizontalScrolling = horizontalScrolling;
    }

    public void setReinitable(Boolean reinitable)
    {
        this.reinitable = reinitable;
    }

    public Boolean isReinitable()
    {
        return reinitable;
    }

    // relation for many to many table
    public void setRelation(String relation)
    {
        this.relation = relation;
    }

    public String getRelation()
    {
        return relation;
    }
    
    public void setRelationTable(String relationTable)
    {
        this.relationTable = relationTable;
    }
    
    public String getRelationTable()
    {
        return relationTable;
    }
    
    public void setOwnerClassName(String ownerClassName)
    {
        this.ownerClassName = ownerClassName;
    }

    public String getOwnerClassName()
    {
        return ownerClassName;
    }

    public void setRelatedClassName(String relatedClassName)
    {
        this.relatedClassName = relatedClassName;
    }

    public String getRelatedClassName()
    {
        return relatedClassName;
    }

    /**
     * Any non-empty relation table counts as a relation; only one whose name starts with REL_
     * counts as many-to-many.
     */
    public boolean hasRelation()
    {
        return !StringUtils.isEmpty(relationTable);
    }

    public boolean isRelationManyToMany()
    {
        return !StringUtils.isEmpty(relationTable) && relationTable.startsWith("REL_");
    }

    public boolean isRelationManyToManyOwn()
    {
        return relationOwner;
    }
    
    public void setRelationOwn(Boolean relationOwner)
    {
        this.relationOwner = relationOwner;
    }

    public void setInstanceId(Object instanceId)
    {
        this.instanceId = instanceId;
    }

    public Object getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceFieldsShow(Boolean isInstanceFieldsShow)
    {
        this.isInstanceFieldsShow = isInstanceFieldsShow;
    }

    public Boolean isInstanceFieldsShow()
    {
        return isInstanceFieldsShow;
    }

    public boolean isShowInternalBorder()
    {
        return showInternalBorder;
    }

    public String getAddRowTableAction()
    {
        return addRowTableAction;
    }

    public void setAddRowTableAction(String addRowTableAction)
    {
        this.addRowTableAction = addRowTableAction;
    }
    
    public String getRemoveRowTableAction()
    {
        return removeRowTableAction;
    }

    public void setRemoveRowTableAction(String removeRowTableAction)
    {
        this.removeRowTableAction = removeRowTableAction;
    }

    public void setShowInternalBorder(boolean showInternalBorder)
    {
        this.showInternalBorder = showInternalBorder;
    }

    public String getUpdateRowTableAction()
    {
        return updateRowTableAction;
    }

    public void setUpdateRowTableAction(String updateRowTableAction)
    {
        this.updateRowTableAction = updateRowTableAction;
    }

    public String getAddRowTableActionInput()
    {
        return addRowTableActionInput;
    }

    public void setAddRowTableActionInput(String addRowTableActionInput)
    {
        this.addRowTableActionInput = addRowTableActionInput;
    }

    public String getRemoveRowTableActionInput()
    {
        return removeRowTableActionInput;
    }

    public void setRemoveRowTableActionInput(String removeRowTableActionInput)
    {
        this.removeRowTableActionInput = removeRowTableActionInput;
    }

    public String getUpdateRowTableActionInput()
    {
        return updateRowTableActionInput;
    }

    public void setUpdateRowTableActionInput(String updateRowTableActionInput)
    {
        this.updateRowTableActionInput = updateRowTableActionInput;
    }

    public boolean isEditingInNewWindow()
    {
        return editingInNewWindow;
    }

    public void setEditingInNewWindow(boolean editingInNewWindow)
    {
        this.editingInNewWindow = editingInNewWindow;
    }
    
    /**
     * Starts from a clone of the base update-action format, so the shared format is not modified,
     * and appends record fields whose names it lacks, in record order after the base fields.
     */
    private TableFormat createUpdateFormatWithClassField(DataRecord tableRecord)
    {
        TableFormat updateFormat = StorageHelper.FOFT_REMOVE_OR_UPDATE_ROW_ACTION.clone();
        for(FieldFormat ff : tableRecord.getFormat().getFields())
        {
            if(!updateFormat.hasField(ff.getName()))
                updateFormat.addField(ff);
        }
        
        return updateFormat;
    }
    
    /**
     * Copies values only for names present in both records and returns the same updateParameters
     * record.
     */
    private DataRecord addTableRecordToUpdateParameters(DataRecord tableRecord, DataRecord updateParameters)
    {
        for(FieldFormat ff : tableRecord.getFormat().getFields())
        {
            if(updateParameters.hasField(ff.getName()))
                updateParameters.setValue(ff.getName(), tableRecord.getValue(ff.getName()));
        }
        
        return updateParameters;
    }
    
    /**
     * Builds a one-record table: the first five values are filled by position in the base action
     * format (true, storage context path, 1-based row number, instance_id if the record has one,
     * description), then record fields are copied by name. Example: recIndex 4 is sent as row 5.
     */
    public DataTable prepareUpdateRowActionParameters(Integer recIndex)
    {
        // Evaluating the record's naming expression to describe the record in update parameters
        Evaluator namingEvaluator = new Evaluator(getContextManager(), getStorageContext(), getDataTable(), getCallerController());
        namingEvaluator.getDefaultResolver().setDefaultRow(recIndex);
        DataRecord tableRecord = getDataTable() != null ? getDataTable().getRecord(recIndex) : null;
        DataTable updateParameters = new SimpleDataTable(createUpdateFormatWithClassField(tableRecord));
        String storageContextPath = getStorageContext() != null ? getStorageContext().getPath() : null;
        Long instanceID = tableRecord.hasField("instance_id") ? tableRecord.getLong("instance_id") : null;
        String recordDescription = tableRecord != null ? tableRecord.toString() : null;
        // The description is the record's naming expression evaluated with this row as default; a
        // failure is logged at debug level and the record's toString stays in place.
        if(tableRecord.getFormat().getNamingExpression() != null && !tableRecord.getFormat().getNamingExpression().getText().isEmpty())
        {
            try
            {
                recordDescription = namingEvaluator.evaluateToString(tableRecord.getFormat().getNamingExpression());
            }
            catch(Exception ex)
            {
                Log.BINDINGS.debug(ex.getMessage(), ex);
            }
        }
        DataRecord updateRecord = updateParameters.addRecord();
        updateRecord.addBoolean(true)
                .addString(storageContextPath)
                .addInt(recIndex+1)
                .addLong(instanceID)
                .addString(recordDescription);
        addTableRecordToUpdateParameters(tableRecord, updateRecord);
        return updateParameters;
    }
    
    /**
     * With a null or empty input expression the parameters pass through unchanged; otherwise the
     * expression is evaluated with parameters as the default table and its result is returned.
     * Syntax and evaluation errors propagate to the caller.
     */
    public DataTable prepareRowActionParameters(String inputExpression, DataTable parameters) throws EvaluationException, SyntaxErrorException
    {
        if (inputExpression != null && inputExpression.length() > 0)
        {
            Evaluator evaluator = new Evaluator(getContextManager(), getContext(), parameters, getCallerController());
            return evaluator.evaluateToDataTable(new Expression(inputExpression));
        }
        return parameters;
    }
    
    /**
     * Null for an empty field name or when nothing is cached for that field.
     */
    public Map<Object, String> getRecordAnnotations(String fieldName)
    {
        if (!StringUtils.isEmpty(fieldName) && annotations.containsKey(fieldName))
            return annotations.get(fieldName);
        return null;
    }
    
    /**
     * Creates the per-field map on first use, then stores or overwrites the annotation for the
     * value.
     */
    private void putRecordAnnotation(String fieldName, Object value, String annotation)
    {
        Map<Object, String> recordAnnotations = getRecordAnnotations(fieldName);
        
        if (recordAnnotations == null)
        {
            recordAnnotations = new HashMap<>();
            annotations.put(fieldName, recordAnnotations);
        }

        recordAnnotations.put(value, annotation);
    }
    
    protected void clearAnnotations()
    {
        annotations.clear();
    }
    
    /**
     * Drops the whole cache for one field, so every value of that field is looked up again.
     */
    protected void clearAnnotations(String fieldName)
    {
        Map<Object, String> recordAnnotations = getRecordAnnotations(fieldName);
        
        if (recordAnnotations != null)
            annotations.remove(fieldName);
    }
    
    /**
     * Reads storage settings from the field's editor options and builds an EQUALS filter on the
     * reference field, or on the primary key from storageColumns. With a value and context path,
     * view and table all set, opens storage with that filter and uses the data table's text when
     * it has rows, otherwise the value's text.
     */
    private String calculateFieldAnnotation(String fieldName, Object value)
    {
        String annotation = "";
        try
        {
            FieldFormat ff = getDataTable().getFormat(fieldName);
            DataRecord rec = new SimpleDataTable(ff.getEditorOptions()).rec();
            String storageContextPath = rec.getFormat().hasField("storageContext") ? rec.getString("storageContext") : null;
            String storageView = rec.getFormat().hasField("storageView") ? rec.getString("storageView") : null;
            String storageQuery = rec.getFormat().hasField("storageQuery") ? rec.getString("storageQuery") : null;
            String storageTable = rec.getFormat().hasField("storageTable") ? rec.getString("storageTable") : null;
            DataTable storageColumns = rec.getFormat().hasField("storageColumns") ? rec.getDataTable("storageColumns") : null;
            String referenceField = rec.getFormat().hasField("referenceField") ? rec.getString("referenceField") : null;
            ViewFilterElement filter = new ViewFilterElement();
            
            if (storageColumns != null)
            {
                if (referenceField == null)
                {
                    DataRecord primaryKeyRec = storageColumns.select("primaryKey", true);
                    if (primaryKeyRec != null) {
                        filter.setColumn(primaryKeyRec.getString("name"));
                        filter.setOperation("EQUALS");
                    }
                }
                else
                {
                    filter.setColumn(referenceField);
                    filter.setOperation("EQUALS");
                }
            }
            
            if (value != null)
            {
                filter.setValue(value.toString());
                if(storageContextPath != null && storageView != null && storageTable != null)
                {
                    Context storageContext = getContextManager().get(storageContextPath, getCallerController());

                    DataTable openResult = storageContext.callFunction("storageOpen", getCallerController(), new Object[] { null, storageView, storageQuery, storageTable, storageColumns, filter.toDataTable(), null, true });
                    
                    DataTable data = openResult.rec().getDataTable("data");
                    annotation = data.getRecordCount() > 0 ? data.toString() : value.toString();
                }
            }
            // The result is cached even when no storage lookup ran, so getFieldAnnotation finds a
            // non-null entry next time; a ContextException skips caching and returns the initial
            // empty annotation.
            putRecordAnnotation(fieldName, value, annotation);
        }
        catch(ContextException ex)
        {
            Log.DATATABLEEDITOR.warn(ex.getMessage(), ex);
        }
        return annotation;
    }
    
    /**
     * Cached text is returned when present; a missing or null entry triggers
     * calculateFieldAnnotation, which also fills the cache.
     */
    public String getFieldAnnotation(String fieldName, Object value)
    {
        String result = null;
        Map<Object, String> recordAnnotations = getRecordAnnotations(fieldName);
        if (recordAnnotations != null)
            result = recordAnnotations.get(value);
        
        return result == null ? calculateFieldAnnotation(fieldName, value) : result;
    }

    /**
     * Tests presence of the key, so a value whose cached annotation is null still counts as
     * present.
     */
    public boolean checkContainsAnnotation(String fieldName, Object value)
    {
        Map<Object, String> recordAnnotations = getRecordAnnotations(fieldName);

        return recordAnnotations != null && recordAnnotations.containsKey(value);
    }

    /**
     * Without a storage view does nothing. Otherwise reads the storage context's views variable,
     * finds the record named after storageView and appends each of its fields that exists in
     * newTable's format and is flagged isCalculatedField. A ContextException from reading the
     * variable propagates.
     */
    public void checkCalculatedFields(DataTable newTable) throws ContextException
    {
        if(!hasView())
            return;
        
        DataTable calcFieldTable = getStorageContext().getVariable("views", getCallerController());
        if(calcFieldTable == null || calcFieldTable.getRecordCount() == 0)
            return;
        DataRecord viewRec = calcFieldTable.select("name", getStorageView());
        if(viewRec == null)
            return;
        DataTable colTable = viewRec.getDataTable("fields");
        for(DataRecord fieldRecord : colTable)
        {
            if(newTable.getFormat().hasField(fieldRecord.getString("name")))
            {
                if(fieldRecord.hasField("isCalculatedField") && fieldRecord.getBoolean("isCalculatedField"))
                    calculatedFieldsList.add(fieldRecord.getString("name"));
            }
        }        
    }

    public List<String> getCalculatedFieldsList()
    {
        return calculatedFieldsList;
    }

    /**
     * Used only by the three-argument reportError for web callers.
     */
    public void setErrorDialogManager(DialogManager errorDialogManager)
    {
        this.errorDialogManager = errorDialogManager;
    }
}
