/*
 * Sends the first command-line argument to the matching job's run method, one job per process.
 * With no argument or an unknown one, it prints the job names.
 */
package kd.scmc.pm.vmi.example;

/**
 * Does the host platform's part for the README's example: each job boots the stand-in platform with the
 * shipped metadata, loads its data file from example/data and starts the plug-ins as the platform would.
 * Run one job: {@code mvn -q compile exec:java -Dexec.args=<job>}.
 */
public class Example {
    public static void main(String[] args) {
        // With no argument the job becomes the empty string, because a switch on a null String
        // throws NullPointerException. The empty string then falls to the default branch.
        String job = args.length == 0 ? "" : args[0];
        switch (job) {
            case "screen": SettleScreenExample.run(); break;
            case "report": ReportExample.run(); break;
            case "settlemodel": SettleModelExample.run(); break;
            case "records": RecordsExample.run(); break;
            case "settle": SettleExample.run(); break;
            case "tasks": TasksExample.run(); break;
            case "audit": AuditExample.run(); break;
            case "service": ServiceExample.run(); break;
            default:
                System.out.println("jobs: settlemodel, settle, screen, audit, tasks, records, report, service");
        }
    }
}
