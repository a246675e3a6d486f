-- The invoices booked in Twinfield, per service they came from.
create schema if not exists sales_invoice_exchanger;

create table if not exists sales_invoice_exchanger.synchronized_invoices (
    invoice_id   bigint      not null,
    from_service varchar(50) not null,
    primary key (invoice_id, from_service)
);
