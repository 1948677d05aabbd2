/*
 * Keeps a local SQLite copy of the signed-in user, work orders with their monitors and per-monitor
 * data rows, and nonconformity (insect) reports. syncWorkOrders merges a server list into the
 * tables: it inserts unknown orders with their whole monitor and data tree, updates known ones,
 * and deactivates stored orders the list no longer holds. Local edits go through updateWorkOrder,
 * updateWorkOrderMonitor and updateMonitorDatas. Reports are inserted with IsSynced 0, listed and
 * counted while unsynced, and drop out of every report query once markNonConfirmitySynced flags
 * them. insertUser wipes all data tables before storing the new login, and any schema version
 * change drops and rebuilds every table.
 */
package tr.com.galvidex.insectram.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.model.InsectReport;
import tr.com.galvidex.insectram.model.Monitor;
import tr.com.galvidex.insectram.model.MonitorData;
import tr.com.galvidex.insectram.model.ServiceReport;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.model.WorkOrder;
import tr.com.galvidex.insectram.util.BitmapCodec;
import tr.com.galvidex.insectram.util.TimeUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    private static final String DATABASE_NAME = "Insectram.db";
    /**
     * Any change to this number makes the open helper run onUpgrade or onDowngrade on an existing
     * install, and both wipe every stored row, the logged-in user and unsynced work included.
     */
    protected static final int DATABAE_VERSION = 17;

    private Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABAE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The User table keeps old logins as rows with IsLoggedOut 1; only a row with IsLoggedOut
        // 0 counts as the current user in getUser.
        String userTableSql = "CREATE TABLE User (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "UserID INTEGER," +
                "NameSurname TEXT," +
                "Type TEXT," +
                "Auth TEXT," +
                "LoginTime INTEGER," +
                "IsLoggedOut INTEGER)";

        // _id is a plain INTEGER PRIMARY KEY with no AUTOINCREMENT because it holds the server's
        // work order id, which insertWorkOrder writes directly and every work order query and
        // update matches on. IsSynced 0 marks local edits not yet sent, and IsActive 0 marks
        // orders the last sync no longer listed.
        String workOrdersTableSql = "CREATE TABLE Workorders (" +
                "_id INTEGER PRIMARY KEY," +
                "Date TEXT," +

                "StartTime TEXT," +
                "FinishTime TEXT," +

                "VisitTypeName TEXT," +
                "ClientName TEXT," +

                "Todo TEXT," +
                "BranchID INTEGER," +
                "BranchName TEXT," +
                "Status INTEGER," +
                "CantScanQRComment TEXT," +
                "CustomerServiceReport TEXT," +

                "IsSynced INTEGER," +
                "IsActive INTEGER)";

        // This table has no key column. Rows are addressed by the MonitorID and WorkOrderID pair,
        // so the same MonitorID stored under another work order is a separate row that updates
        // leave alone.
        String workorderMonitorsTable = "CREATE TABLE WorkOrderMonitors (" +
                "WorkOrderID INTEGER," +
                "MonitorID INTEGER," +
                "MonitorNo INTEGER," +
                "MonitorType INTEGER," +

                "BarcodeNo TEXT," +
                "MonitorStatus INTEGER," +

                "NewBarcodeValue TEXT," +
                "CheckDate INTEGER)";

        // _id is never written by insertMonitorData and stays NULL. Rows are found by DataID
        // together with WorkOrderMonitorID and WorkOrderID, and PetType and IsProduct hold
        // booleans as 1 or 0.
        String monitorDataTableSql = "CREATE TABLE MonitorDatas (" +
                "_id INTEGER," +
                "DataID INTEGER," +
                "WorkOrderMonitorID INTEGER," +
                "WorkOrderID INTEGER," +

                "Title TEXT," +
                "PetID INTEGER," +
                "PetType INTEGER," +

                "Value INTEGER," +
                "OldValue INTEGER," +

                "IsProduct INTEGER)";

        // The UNIQUE constraint on ServerID is what makes insertNonConfirmity's insertOrThrow fail
        // for a report already stored, which sends it to the update-by-ServerID path. _id is the
        // local id used by getNonConfirmity, updateNonConfirmity, closeNonConfirmity and
        // markNonConfirmitySynced.
        String nonConfirmityTableCreate = "CREATE TABLE NonConfirmityes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ServerID INTEGER UNIQUE," +
                "BranchID INTEGER," +
                "ClientID INTEGER," +
                "CompanyID INTEGER," +
                "DepartmantID INTEGER," +
                "SubdepartmantID INTEGER," +
                "TypeID INTEGER," +
                "Priority INTEGER," +

                "BranchName TEXT," +
                "ClientName TEXT," +
                "DepartmantName TEXT," +
                "SubdepartmantName TEXT," +
                "Definition TEXT," +
                "Suggestion TEXT," +
                "Date TEXT," +
                "Number TEXT," +
                "Picture TEXT," +
                "IsOwn INTEGER," +
                "IsSynced INTEGER," +
                "IsClosed INTEGER," +
                "CloseComment TEXT," +
                "ClosePicture TEXT," +
                "FollowUpDate TEXT," +

                "Status INTEGER)";

        // Creation order does not matter, since no table declares a foreign key to another.
        db.execSQL(userTableSql);
        db.execSQL(workOrdersTableSql);
        db.execSQL(workorderMonitorsTable);
        db.execSQL(monitorDataTableSql);
        db.execSQL(nonConfirmityTableCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DROP TABLE IF EXISTS makes each drop harmless when a table is absent, so the list can
        // name tables that onCreate no longer builds. onCreate then rebuilds an empty schema, so
        // getUser returns null until the next login.
        db.execSQL("DROP TABLE IF EXISTS User");
        db.execSQL("DROP TABLE IF EXISTS Firms");
        db.execSQL("DROP TABLE IF EXISTS Clients");
        db.execSQL("DROP TABLE IF EXISTS ClientBranchs");
        db.execSQL("DROP TABLE IF EXISTS Departmants");
        db.execSQL("DROP TABLE IF EXISTS SubDepartmants");
        db.execSQL("DROP TABLE IF EXISTS Workorders");
        db.execSQL("DROP TABLE IF EXISTS WorkOrderMonitors");
        db.execSQL("DROP TABLE IF EXISTS MonitorDatas");
        db.execSQL("DROP TABLE IF EXISTS NonConfirmityes");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // As on an upgrade, every table is dropped and rebuilt; the superclass would refuse the
        // downgrade and throw.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Only syncWorkOrders calls this, and only after getWorkOrder returned null for the id. A
     * second insert with the same _id would break the primary key, and insert reports that by
     * returning -1 instead of throwing, so the row would just be skipped.
     */
    private void insertWorkOrder(WorkOrder order) {
        ContentValues workOrderValues = new ContentValues();
        workOrderValues.put("_id", order.getId());
        workOrderValues.put("BranchID", order.getBranchId());
        workOrderValues.put("BranchName", order.getBranchName());
        workOrderValues.put("ClientName", order.getClientName());
        workOrderValues.put("Date", order.getDate());
        workOrderValues.put("StartTime", order.getStartTime());
        workOrderValues.put("FinishTime", order.getFinishTime());
        workOrderValues.put("Status", order.getStatus());
        workOrderValues.put("Todo", order.getTodo());
        workOrderValues.put("VisitTypeName", order.getVisitTypeName());
        // A null comment or report leaves the column NULL, which getWorkOrders and getWorkOrder
        // read back as no comment and no report.
        if (order.getCantScanComment() != null)
            workOrderValues.put("CantScanQRComment", order.getCantScanComment());
        if(order.getServiceReport() != null)
            workOrderValues.put("CustomerServiceReport", order.getServiceReport().toString());

        // A row coming straight from the server has nothing local to send yet, so it starts synced
        // and active.
        workOrderValues.put("IsSynced", 1);
        workOrderValues.put("IsActive", 1);
        this.getWritableDatabase().insert("Workorders", null, workOrderValues);
    }

    /**
     * Every field is copied as given, including a null NewBarcodeValue. The reads treat both SQL
     * NULL and the text "null" in that column as no new barcode.
     */
    private void insertWorkOrderMonitor(Monitor monitor) {

        ContentValues workOrderMonitorValues = new ContentValues();
        workOrderMonitorValues.put("WorkOrderID", monitor.getWorkOrderId());
        workOrderMonitorValues.put("BarcodeNo", monitor.getBarcodeValue());
        workOrderMonitorValues.put("CheckDate", monitor.getCheckDate());
        workOrderMonitorValues.put("MonitorID", monitor.getId());
        workOrderMonitorValues.put("MonitorNo", monitor.getMonitorNo());
        workOrderMonitorValues.put("MonitorStatus", monitor.getStatus());
        workOrderMonitorValues.put("MonitorType", monitor.getMonitorType());
        workOrderMonitorValues.put("NewBarcodeValue", monitor.getNewBarcodeValue());

        this.getWritableDatabase().insert("WorkOrderMonitors", null, workOrderMonitorValues);
    }

    /**
     * Booleans are stored as 1 or 0, and getMonitorDatas turns them back by comparing with 1. The
     * model id goes to DataID, which together with the monitor and work order ids is the key that
     * updateMonitorDatas matches on.
     */
    private void insertMonitorData(MonitorData monitorData) {
        ContentValues monitorDataValues = new ContentValues();
        monitorDataValues.put("DataID", monitorData.getId());
        monitorDataValues.put("WorkOrderMonitorID", monitorData.getMonitorId());
        monitorDataValues.put("WorkOrderID", monitorData.getWorkOrderId());
        monitorDataValues.put("IsProduct", monitorData.isProduct() ? 1 : 0);

        monitorDataValues.put("PetID", monitorData.getPetId());
        monitorDataValues.put("PetType", monitorData.isPetTypeFlag() ? 1 : 0);
        monitorDataValues.put("Title", monitorData.getTitle());

        monitorDataValues.put("Value", monitorData.getValue());
        monitorDataValues.put("OldValue", monitorData.getOldValue());

        this.getWritableDatabase().insert("MonitorDatas", null, monitorDataValues);
    }

    /**
     * The row is kept but hidden: getWorkOrders and getWorkOrdersWithMonitors only return IsActive
     * 1 rows. IsSynced is set to 1 as well, so a deactivated order is not counted by
     * countUnsyncedWorkOrders, which ignores IsActive.
     */
    private void deactivateWorkOrder(int workOrderId) {
        SQLiteDatabase database = this.getWritableDatabase();

        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(workOrderId)};

        ContentValues values = new ContentValues();
        values.put("IsSynced", 1);
        values.put("IsActive", 0);
        database.update("Workorders", values, where, whereArgs);
    }

    /**
     * The work order id passed in is given to each Monitor's constructor rather than read from the
     * row. The result is an empty list when the order has no monitor rows.
     */
    public List<Monitor> getWorkOrderMonitors(int workorderId) {
        List<Monitor> monitors = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        String where = "WorkOrderID= ?";
        String[] whereArgs = {String.valueOf(workorderId)};
        Cursor monitorCursor = database.query("WorkOrderMonitors", null, where, whereArgs, null, null, null);
        while (monitorCursor.moveToNext()) {
            Monitor monitor = new Monitor(workorderId);
            monitor.setId(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorID")));
            monitor.setMonitorNo(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorNo")));
            monitor.setBarcodeNo(monitorCursor.getString(monitorCursor.getColumnIndex("BarcodeNo")));
            String newBarcodeValue = monitorCursor.getString(monitorCursor.getColumnIndex("NewBarcodeValue"));
            // Both SQL NULL and the literal text "null" leave the monitor's new barcode value
            // unset.
            if (newBarcodeValue != null && !newBarcodeValue.equals("null"))
                monitor.setNewBarcodeValue(newBarcodeValue);
            monitor.setMonitorType(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorType")));
            monitor.setStatus(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorStatus")));
            monitor.setCheckDate(monitorCursor.getLong(monitorCursor.getColumnIndex("CheckDate")));
            monitors.add(monitor);
        }
        monitorCursor.close();
        return monitors;
    }

    /**
     * Both ids must match, because monitor ids alone do not pick out a work order. The ids passed
     * in go to each MonitorData's constructor, and the remaining fields come from the row.
     */
    public List<MonitorData> getMonitorDatas(int monitorId, int workOrderId) {
        List<MonitorData> monitorDatas = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();

        String where = "WorkOrderMonitorID= ? AND WorkOrderID= ?";
        String[] whereArgs = {String.valueOf(monitorId), String.valueOf(workOrderId)};
        Cursor monitorDataCursor = database.query("MonitorDatas", null, where, whereArgs, null, null, null);
        while (monitorDataCursor.moveToNext()) {
            MonitorData monitorData = new MonitorData(monitorId, workOrderId);
            monitorData.setId(monitorDataCursor.getInt(monitorDataCursor.getColumnIndex("DataID")));
            monitorData.setPetId(monitorDataCursor.getInt(monitorDataCursor.getColumnIndex("PetID")));
            monitorData.setValue(monitorDataCursor.getInt(monitorDataCursor.getColumnIndex("Value")));
            monitorData.setOldValue(monitorDataCursor.getInt(monitorDataCursor.getColumnIndex("OldValue")));
            monitorData.setTitle(monitorDataCursor.getString(monitorDataCursor.getColumnIndex("Title")));
            // Any stored value other than 1, including NULL, which getInt commonly reads as 0,
            // becomes false.
            boolean isPetTypeFlag = monitorDataCursor.getInt(monitorDataCursor.getColumnIndex("PetType")) == 1;
            monitorData.setPetTypeFlag(isPetTypeFlag);
            boolean isProduct = monitorDataCursor.getInt(monitorDataCursor.getColumnIndex("IsProduct")) == 1;
            monitorData.setProduct(isProduct);
            monitorDatas.add(monitorData);

        }
        monitorDataCursor.close();
        return monitorDatas;
    }


    /**
     * Returns an empty list when nothing matches. The filter builds one argument per placeholder,
     * in the same order as the where clause.
     */
    public List<InsectReport> getNonConfirmities(Boolean isOwn, Boolean isClosed) {

        List<InsectReport> insectReportList = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        String where;
        String[] whereArgs;

        // Only unsynced records; the ownership and closed filters apply when given.
        if (isOwn != null) {
            where = "IsSynced= ? AND IsOwn= ?";
            // isClosed is only applied when isOwn is given. With isOwn null both filters drop out,
            // and every unsynced report is returned whatever isClosed is.
            if (isClosed != null) {
                where += " AND IsClosed= ?";
                whereArgs = new String[]{String.valueOf(0), String.valueOf(isOwn ? 1:0),String.valueOf(isClosed ? 1:0)};
            } else {
                whereArgs = new String[]{String.valueOf(0), String.valueOf(isOwn ? 1:0)};
            }
        } else {
            where = "IsSynced= ?";
            whereArgs = new String[]{String.valueOf(0)};
        }

        // Only _id is taken from each row. Every report is then reloaded with its own query
        // through getNonConfirmity, which applies the same IsSynced 0 filter, so a matched row
        // normally comes back as a full object.
        Cursor nonConfirmityesCursor = database.query("NonConfirmityes", null, where, whereArgs, null, null, null);
        while (nonConfirmityesCursor.moveToNext()) {
            int id = nonConfirmityesCursor.getInt(nonConfirmityesCursor.getColumnIndex("_id"));
            InsectReport insectReport = getNonConfirmity(id);
            insectReportList.add(insectReport);
        }
        nonConfirmityesCursor.close();
        return insectReportList;
    }

    /**
     * Inactive orders are always excluded. onlyUnsynced true further limits the result to orders
     * with local edits, the ones updateWorkOrder(…, false) flagged with IsSynced 0.
     */
    public List<WorkOrder> getWorkOrders(boolean onlyUnsynced) {
        List<WorkOrder> workOrders = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        String where;
        String[] whereArgs;
        if(!onlyUnsynced){
            where = "IsActive= ?";
            whereArgs = new String[]{String.valueOf(1)};
        } else {
             where = "IsActive= ? AND IsSynced= ?";
             whereArgs = new String[]{String.valueOf(1),String.valueOf(0)};
        }

        Cursor workOrdersCursor = database.query("Workorders", null, where, whereArgs, null, null, null);
        while (workOrdersCursor.moveToNext()) {
            WorkOrder workOrder = new WorkOrder();
            workOrder.setId(workOrdersCursor.getInt(workOrdersCursor.getColumnIndex("_id")));
            workOrder.setDate(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("Date")));
            workOrder.setStatus(workOrdersCursor.getInt(workOrdersCursor.getColumnIndex("Status")));
            workOrder.setBranchId(workOrdersCursor.getInt(workOrdersCursor.getColumnIndex("BranchID")));
            workOrder.setBranchName(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("BranchName")));
            workOrder.setClientName(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("ClientName")));
            workOrder.setVisitTypeName(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("VisitTypeName")));
            workOrder.setTodo(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("Todo")));
            workOrder.setStartTime(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("StartTime")));
            workOrder.setFinishTime(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("FinishTime")));
            workOrder.setCantScanComment(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("CantScanQRComment")));
            String reportStr = workOrdersCursor.getString(workOrdersCursor.getColumnIndex("CustomerServiceReport"));
            // The report column holds the JSON text written through ServiceReport.toString in
            // insertWorkOrder or updateWorkOrder, and ServiceReport.fromJson parses it back.
            if(reportStr != null){
                try {
                    JSONObject reportJson = new JSONObject(reportStr);
                    ServiceReport report = new ServiceReport().fromJson(reportJson);
                    workOrder.setServiceReport(report);
                } catch(JSONException e){
                    e.printStackTrace();
                    Log.e(TAG, "Json error while getting report from db");
                }
            }
            workOrders.add(workOrder);
        }
        workOrdersCursor.close();
        return workOrders;
    }

    /**
     * Returns null when no row has IsLoggedOut 0, for example after clearData or a schema rebuild.
     * After insertUser exactly one such row exists, and only the first matching row is read.
     */
    public User getUser() {
        User user = null;
        SQLiteDatabase database = this.getReadableDatabase();

        String where = "IsLoggedOut= ?";
        String whereArgs[] = {String.valueOf(0)};
        Cursor cursor = database.query("User", null, where, whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            user = new User();
            user.setId(cursor.getInt(cursor.getColumnIndex("UserID")));
            user.setNameSurname(cursor.getString(cursor.getColumnIndex("NameSurname")));
            user.setAuth(cursor.getString(cursor.getColumnIndex("Auth")));
            user.setType(cursor.getString(cursor.getColumnIndex("Type")));
        }
        cursor.close();
        return user;
    }

    /**
     * Only non-null picture, note and date arguments are written, so a null leaves the stored
     * value in place. Status and IsClosed 1 are always written. IsSynced is not touched, so an
     * unsynced report stays in the unsynced queries until markNonConfirmitySynced.
     */
    public void closeNonConfirmity(int insectReportId, Bitmap closePicture, String closeNote, String date, int status) {

        SQLiteDatabase database = this.getWritableDatabase();

        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(insectReportId)};

        ContentValues insectReportValues = new ContentValues();
        // The bitmap is stored as Base64 text. getNonConfirmity hands this column back as the raw
        // string through setClosePictureBase64 and does not decode it.
        if (closePicture != null) {
            String base64 = BitmapCodec.encodeToBase64(closePicture);
            insectReportValues.put("ClosePicture", base64);
        }
        if (closeNote != null) {
            insectReportValues.put("CloseComment", closeNote);
        }
        if (date != null) {
            insectReportValues.put("FollowUpDate", date);
        }
        insectReportValues.put("Status", status);
        insectReportValues.put("IsClosed", 1);
        database.update("NonConfirmityes", insectReportValues, where, whereArgs);
    }

    /**
     * Each server order is looked up by id, and a null result picks the insert path for the order,
     * its monitors and their data rows. Afterwards, any active stored order that is not in the
     * list is deactivated. An empty list therefore deactivates every stored order.
     */
    public void syncWorkOrders(List<WorkOrder> workOrders) {

        for (WorkOrder workOrder : workOrders) {
            WorkOrder storedWorkOrder = getWorkOrder(workOrder.getId());

            // Only migrate the fields that server can change, without affecting the ones managed on mobile side.
            if (storedWorkOrder == null) {
                insertWorkOrder(workOrder);
                for(Monitor wokMonitor: workOrder.getMonitors()){
                    insertWorkOrderMonitor(wokMonitor);
                    for(MonitorData monitorData: wokMonitor.getMonitorData()){
                        insertMonitorData(monitorData);
                    }
                }
            } else {
                // Passing true leaves the local StartTime and FinishTime alone and marks the row
                // synced and active. Status, the can't-scan comment and the report are still
                // overwritten from the server copy.
                updateWorkOrder(workOrder, true);
                // Passing false keeps the stored MonitorStatus, so only check date and barcode
                // fields come from the server. Monitor and data updates match existing rows by
                // their ids, and a pair with no stored row matches nothing.
                for(Monitor wokMonitor: workOrder.getMonitors()){
                    updateWorkOrderMonitor(wokMonitor,false);
                    // Only the Value column of each data row is refreshed from the server copy.
                    updateMonitorDatas(wokMonitor.getMonitorData());
                }

            }
        }

        // If there is any workorder that is on database but not on updated list, deactivate them.
        List<WorkOrder> dbWorkOrders = getWorkOrders(false);
        // getWorkOrders(false) only returns active orders, so already deactivated rows are not
        // touched again. For example, with active stored orders 1, 2 and 3 and a server list of 2,
        // 3 and 4, order 4 is inserted in the loop above. If WorkOrder equality compares ids,
        // order 1 is the only one left to deactivate.
        if (dbWorkOrders != null && dbWorkOrders.size() > 0) {
            // removeAll drops every stored order that equals one in the server list under
            // WorkOrder.equals, so that method decides which rows count as missing.
            dbWorkOrders.removeAll(workOrders);
            for (WorkOrder deletedOrder : dbWorkOrders) {
                deactivateWorkOrder(deletedOrder.getId());
            }
        }
    }

    /**
     * ServerID, the names, Date, Number and the status and sync flags are left as stored. A report
     * with no matching local id updates nothing.
     */
    public void updateNonConfirmity(InsectReport nonConfirmity) {
        String where = "_id= ?";
        // The local row key is the report's local id, the one getNonConfirmity fills from _id.
        String whereArgs[] = {String.valueOf(nonConfirmity.getLocalId())};

        ContentValues nonconfirmityValues = new ContentValues();
        // The column-to-getter pairing (ClientID to company, BranchID to client, CompanyID to
        // branch) mirrors getNonConfirmity and insertNonConfirmity. Changing one side alone swaps
        // the values on read-back.
        nonconfirmityValues.put("ClientID", nonConfirmity.getCompanyId());
        nonconfirmityValues.put("BranchID", nonConfirmity.getClientId());
        nonconfirmityValues.put("DepartmantID", nonConfirmity.getDepartmentId());
        nonconfirmityValues.put("SubdepartmantID", nonConfirmity.getSubDepartmentId());
        nonconfirmityValues.put("CompanyID", nonConfirmity.getBranchId());
        nonconfirmityValues.put("TypeID", nonConfirmity.getType());
        nonconfirmityValues.put("Priority", nonConfirmity.getPriority());
        nonconfirmityValues.put("Definition", nonConfirmity.getDefinition());
        nonconfirmityValues.put("Suggestion", nonConfirmity.getSuggestion());
        nonconfirmityValues.put("Picture", nonConfirmity.getPictureBase64());

        this.getWritableDatabase().update("NonConfirmityes", nonconfirmityValues, where, whereArgs);
    }

    /**
     * The report is stored unsynced and open whatever its source. isOwn sets the IsOwn flag that
     * getNonConfirmities and countNonConfirmities filter on.
     */
    public void insertNonConfirmity(InsectReport nonConfirmity, boolean isOwn) {
        ContentValues nonconfirmityValues = new ContentValues();
        nonconfirmityValues.put("ServerID", nonConfirmity.getServerId());
        nonconfirmityValues.put("ClientID", nonConfirmity.getCompanyId());
        nonconfirmityValues.put("BranchID", nonConfirmity.getClientId());
        nonconfirmityValues.put("DepartmantID", nonConfirmity.getDepartmentId());
        nonconfirmityValues.put("SubdepartmantID", nonConfirmity.getSubDepartmentId());
        nonconfirmityValues.put("CompanyID", nonConfirmity.getBranchId());
        nonconfirmityValues.put("ClientName", nonConfirmity.getClientName());
        nonconfirmityValues.put("BranchName", nonConfirmity.getBranchName());
        nonconfirmityValues.put("DepartmantName", nonConfirmity.getDepartmentName());
        nonconfirmityValues.put("SubdepartmantName", nonConfirmity.getSubDepartmentName());
        nonconfirmityValues.put("TypeID", nonConfirmity.getType());
        nonconfirmityValues.put("Priority", nonConfirmity.getPriority());
        nonconfirmityValues.put("Definition", nonConfirmity.getDefinition());
        nonconfirmityValues.put("Suggestion", nonConfirmity.getSuggestion());
        nonconfirmityValues.put("Date", nonConfirmity.getDate());
        nonconfirmityValues.put("Picture", nonConfirmity.getPictureBase64());
        nonconfirmityValues.put("IsOwn", isOwn ? 1 : 0);
        // An own report has no server id yet; NULL keeps two of them from colliding on ServerID.
        if (isOwn) nonconfirmityValues.putNull("ServerID");
        nonconfirmityValues.put("Number", nonConfirmity.getNumberId());
        nonconfirmityValues.put("IsClosed", 0);
        nonconfirmityValues.put("IsSynced", 0);
        nonconfirmityValues.put("Status", nonConfirmity.getState());

        // insertOrThrow, unlike insert, raises SQLException on a constraint failure. That is what
        // turns a duplicate ServerID into an update, and the update also resets IsClosed and
        // IsSynced to 0 on the stored row.
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            database.insertOrThrow("NonConfirmityes", null, nonconfirmityValues);
        } catch (SQLException e) {
            // A record with the same ServerID already exists
            database.update("NonConfirmityes", nonconfirmityValues, "ServerID= ?", new String[]{String.valueOf(nonConfirmity.getServerId())});
        }
    }

    /**
     * clearData runs first, so signing in deletes every work order, monitor, data row and report,
     * unsynced ones included, and marks earlier users logged out. The new row is then the only one
     * getUser can find.
     */
    public void insertUser(User user) {
        clearData();
        ContentValues userValues = new ContentValues();
        userValues.put("UserID", user.getId());
        userValues.put("NameSurname", user.getNameSurname());
        // The type must be non-null, since toLowerCase is called on it directly. It is stored in
        // lower case and read back that way by getUser.
        userValues.put("Type", user.getType().toLowerCase());
        userValues.put("Auth", user.getAuth());
        userValues.put("LoginTime", TimeUtils.getCurrentTime());
        userValues.put("IsLoggedOut", 0);

        this.getWritableDatabase().insert("User", null, userValues);
    }

    /**
     * isSynced false is the local-edit path: start and finish times are written, and IsSynced 0
     * puts the order into getWorkOrders(true) and countUnsyncedWorkOrders. isSynced true is the
     * server path used by syncWorkOrders.
     */
    public void updateWorkOrder(WorkOrder workOrder, boolean isSynced) {
        SQLiteDatabase database = this.getWritableDatabase();
        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(workOrder.getId())};

        ContentValues orderValues = new ContentValues();
        if(!isSynced){
            orderValues.put("StartTime", workOrder.getStartTime());
            orderValues.put("FinishTime", workOrder.getFinishTime());
        }
        orderValues.put("Status", workOrder.getStatus());
        // A null comment or report keeps the stored one instead of clearing it.
        if (workOrder.getCantScanComment() != null)
            orderValues.put("CantScanQRComment", workOrder.getCantScanComment());
        if(workOrder.getServiceReport() != null)
            orderValues.put("CustomerServiceReport", workOrder.getServiceReport().toString());
        orderValues.put("IsSynced", isSynced ? 1 : 0);
        // An order the server sends again is active again, though an earlier sync deactivated it.
        if (isSynced)
            orderValues.put("IsActive", 1);

        database.update("Workorders", orderValues, where, whereArgs);
    }

    /**
     * CheckDate, BarcodeNo and NewBarcodeValue are always overwritten, nulls included.
     * MonitorStatus only changes when isFromScan is true, so syncWorkOrders, which passes false,
     * keeps a status set on the device.
     */
    public void updateWorkOrderMonitor(Monitor monitor, boolean isFromScan) {
        ContentValues monitorValues = new ContentValues();

        monitorValues.put("CheckDate", monitor.getCheckDate());
        monitorValues.put("BarcodeNo", monitor.getBarcodeValue());
        if (isFromScan) {
            monitorValues.put("MonitorStatus", monitor.getStatus());
        }
        monitorValues.put("NewBarcodeValue", monitor.getNewBarcodeValue());

        this.getWritableDatabase().update("WorkOrderMonitors", monitorValues, "MonitorID= ? AND WorkOrderID= ?", new String[]{String.valueOf(monitor.getId()), String.valueOf(monitor.getWorkOrderId())});
    }

    /**
     * The flag is passed straight to getWorkOrders as onlyUnsynced. Each order then costs one
     * query for its monitors plus one query per monitor for its data rows, keyed by the monitor's
     * id and its work order id.
     */
    public List<WorkOrder> getWorkOrdersWithMonitors(boolean onlyLocal) {
        List<WorkOrder> workOrders = getWorkOrders(onlyLocal);
        for (WorkOrder order : workOrders) {
            List<Monitor> monitors = getWorkOrderMonitors(order.getId());
            for (Monitor monitor : monitors) {
                monitor.setMonitorData(getMonitorDatas(monitor.getId(), monitor.getWorkOrderId()));
            }
            order.setMonitors(monitors);
        }
        return workOrders;
    }

    /**
     * Returns null when no row has this id, inactive rows included. syncWorkOrders relies on that
     * null to choose between insert and update.
     */
    public WorkOrder getWorkOrder(int workOrderId) {
        SQLiteDatabase database = this.getReadableDatabase();
        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(workOrderId)};
        Cursor workOrdersCursor = database.query("Workorders", null, where, whereArgs, null, null, null);
        if (workOrdersCursor.moveToNext()) {
            WorkOrder workOrder = new WorkOrder();
            workOrder.setId(workOrdersCursor.getInt(workOrdersCursor.getColumnIndex("_id")));
            workOrder.setDate(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("Date")));
            workOrder.setStatus(workOrdersCursor.getInt(workOrdersCursor.getColumnIndex("Status")));
            workOrder.setBranchId(workOrdersCursor.getInt(workOrdersCursor.getColumnIndex("BranchID")));
            workOrder.setBranchName(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("BranchName")));
            workOrder.setClientName(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("ClientName")));
            workOrder.setVisitTypeName(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("VisitTypeName")));
            workOrder.setTodo(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("Todo")));
            workOrder.setStartTime(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("StartTime")));
            workOrder.setFinishTime(workOrdersCursor.getString(workOrdersCursor.getColumnIndex("FinishTime")));
            // A NULL column leaves the order's comment at whatever WorkOrder starts with, where
            // getWorkOrders passes the null through.
            String cantScanQRComment = workOrdersCursor.getString(workOrdersCursor.getColumnIndex("CantScanQRComment"));
            if (cantScanQRComment != null)
                workOrder.setCantScanComment(cantScanQRComment);
            String reportStr = workOrdersCursor.getString(workOrdersCursor.getColumnIndex("CustomerServiceReport"));
            if (reportStr != null) {
                try {
                    JSONObject reportObject = new JSONObject(reportStr);
                    workOrder.setServiceReport(new ServiceReport().fromJson(reportObject));
                } catch (JSONException e) {
                    // A malformed report is only printed, and the order is returned without a
                    // service report.
                    e.printStackTrace();
                }
            }
            workOrdersCursor.close();
            return workOrder;
        }else{
            workOrdersCursor.close();
            return null;
        }

    }

    /**
     * Same row mapping as getWorkOrderMonitors, limited to one monitor of one work order. Returns
     * null when that pair has no row.
     */
    public Monitor getWorkOrderMonitor(int monitorId, int workOrderId) {
        SQLiteDatabase database = this.getReadableDatabase();

        String where = "MonitorID= ? AND WorkOrderID= ?";
        String[] whereArgs = {String.valueOf(monitorId), String.valueOf(workOrderId)};
        Cursor monitorCursor = database.query("WorkOrderMonitors", null, where, whereArgs, null, null, null);
        if (monitorCursor.moveToNext()) {
            Monitor monitor = new Monitor(workOrderId);
            monitor.setId(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorID")));
            monitor.setMonitorNo(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorNo")));
            monitor.setBarcodeNo(monitorCursor.getString(monitorCursor.getColumnIndex("BarcodeNo")));
            String newBarcodeValue = monitorCursor.getString(monitorCursor.getColumnIndex("NewBarcodeValue"));
            if (newBarcodeValue != null && !newBarcodeValue.equals("null"))
                monitor.setNewBarcodeValue(newBarcodeValue);
            monitor.setMonitorType(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorType")));
            monitor.setStatus(monitorCursor.getInt(monitorCursor.getColumnIndex("MonitorStatus")));
            monitor.setCheckDate(monitorCursor.getLong(monitorCursor.getColumnIndex("CheckDate")));
            monitorCursor.close();
            return monitor;
        } else {
            monitorCursor.close();
            return null;
        }
    }

    /**
     * Data tables are emptied, but User rows are kept and only marked logged out, so getUser
     * returns null afterwards. The update touches rows with IsLoggedOut 0 only.
     */
    public void clearData() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("Workorders", null, null);
        database.delete("WorkOrderMonitors", null, null);
        database.delete("MonitorDatas", null, null);
        database.delete("NonConfirmityes", null, null);
        ContentValues values = new ContentValues();
        values.put("IsLoggedOut", 1);
        String where = "IsLoggedOut= ?";
        String[] whereArgs = {String.valueOf(0)};
        database.update("User", values, where, whereArgs);
    }

    /**
     * Only Value is written, so OldValue and the other columns keep their stored contents. An
     * empty list makes no updates, and a row whose three ids match nothing is left unchanged.
     */
    public void updateMonitorDatas(List<MonitorData> monitorDatas) {
        SQLiteDatabase db = this.getWritableDatabase();

        // One ContentValues is reused across the loop, and clear() after each update keeps one
        // row's values from leaking into the next.
        ContentValues values = new ContentValues();
        for(MonitorData m: monitorDatas){
            String where = "DataID= ? AND WorkOrderMonitorID= ? AND WorkOrderID= ?";
            String[] whereArgs = {String.valueOf(m.getId()), String.valueOf(m.getMonitorId()), String.valueOf(m.getWorkOrderId())};

            values.put("Value", m.getValue());
            db.update("MonitorDatas", values, where, whereArgs);
            values.clear();
        }
    }

    /**
     * Counts rows with IsSynced 0 whether active or not. deactivateWorkOrder sets IsSynced 1,
     * which keeps deactivated orders out of this count.
     */
    public long countUnsyncedWorkOrders() {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "IsSynced = ?";
        String whereArgs[] = {String.valueOf(0)};
        long count = DatabaseUtils.queryNumEntries(db, "Workorders", where, whereArgs);
        return count;
    }

    /**
     * The flag picks two different sets. For own true it counts unsynced, own, still open reports
     * (IsOwn 1, IsClosed 0). For own false it counts unsynced, foreign, closed reports (IsOwn 0,
     * IsClosed 1), the ones closeNonConfirmity has touched.
     */
    public long countNonConfirmities(boolean own) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "IsSynced = ? AND IsOwn = ? AND IsClosed= ?";
        String whereArgs[] = {String.valueOf(0), String.valueOf(own ? 1 : 0), String.valueOf(own ? 0 : 1)};
        long count = DatabaseUtils.queryNumEntries(db, "NonConfirmityes", where, whereArgs);
        return count;
    }

    /**
     * After this the report no longer matches getNonConfirmity, getNonConfirmities or
     * countNonConfirmities, since all of them require IsSynced 0.
     */
    public void markNonConfirmitySynced(int localId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IsSynced", 1);
        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(localId)};
        db.update("NonConfirmityes", values, where, whereArgs);
    }

    /**
     * Returns null when the id is unknown or the report is already synced, because the query
     * requires IsSynced 0 as well as the id.
     */
    public InsectReport getNonConfirmity(int localId) {
        InsectReport insectReport = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String where = "IsSynced= ? AND _id= ?";
        String[] whereArgs = {String.valueOf(0), String.valueOf(localId)};
        Cursor nonConfirmitiesCursor = database.query("NonConfirmityes", null, where, whereArgs, null, null, null);
        if (nonConfirmitiesCursor.moveToNext()) {
            insectReport = new InsectReport();
            insectReport.setLocalId(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("_id")));
            insectReport.setServerId(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("ServerID")));
            insectReport.setClientId(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("BranchID")));
            insectReport.setCompanyId(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("ClientID")));
            insectReport.setDepartmentId(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("DepartmantID")));
            insectReport.setSubDepartmentId(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("SubdepartmantID")));
            insectReport.setBranchName(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("BranchName")));
            insectReport.setClientName(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("ClientName")));
            insectReport.setDepartmentName(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("DepartmantName")));
            insectReport.setSubDepartmentName(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("SubdepartmantName")));
            insectReport.setBranchId(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("CompanyID")));
            insectReport.setType(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("TypeID")));
            insectReport.setPriority(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("Priority")));
            insectReport.setDate(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("Date")));
            insectReport.setDefinition(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("Definition")));
            insectReport.setSuggestion(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("Suggestion")));
            insectReport.setNumberId(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("Number")));
            insectReport.setFollowUpDate(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("FollowUpDate")));
            insectReport.setState(nonConfirmitiesCursor.getInt(nonConfirmitiesCursor.getColumnIndex("Status")));
            // The picture is decoded into a bitmap only when the text is non-null and non-empty.
            // Otherwise the report keeps no picture.
            String base64Image = nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("Picture"));
            if (base64Image != null && !base64Image.equals("")) {
                insectReport.setPicture(BitmapCodec.decodeFromBase64(base64Image));
            }
            insectReport.setNote(nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("CloseComment")));
            // The close picture is handed on as Base64 text, and an empty string is treated like a
            // missing picture.
            String base64ClosePicture = nonConfirmitiesCursor.getString(nonConfirmitiesCursor.getColumnIndex("ClosePicture"));
            if (base64ClosePicture != null && !base64ClosePicture.equals("")) {
                insectReport.setClosePictureBase64(base64ClosePicture);
            }

        }
        nonConfirmitiesCursor.close();
        return insectReport;
    }
}
