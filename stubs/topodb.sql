-- Stand-in for the spatial database server the topology code was written for: the types,
-- functions, views and procedures of its spatial and topology schema that the code calls, written
-- for PostgreSQL. Loaded by stubs/topodb.sh; every statement may run again.
create schema if not exists mdsys;
create schema if not exists sdo_tune;
create schema if not exists sdo_topo_metadata;
grant usage on schema mdsys, sdo_tune, sdo_topo_metadata to public;

do $$ begin
  if to_regtype('mdsys.sdo_point_type') is null then
    create type mdsys.sdo_point_type as (x float8, y float8, z float8);
  end if;
  if to_regtype('mdsys.sdo_geometry') is null then
    create type mdsys.sdo_geometry as (sdo_gtype int, sdo_srid int, sdo_point mdsys.sdo_point_type,
                                       sdo_elem_info int[], sdo_ordinates float8[]);
  end if;
  if to_regtype('mdsys.sdo_list_type') is null then
    create domain mdsys.sdo_list_type as int[];
  end if;
end $$;

create or replace function mdsys.sdo_geometry(int, int, mdsys.sdo_point_type, int[], float8[])
  returns mdsys.sdo_geometry language sql immutable as $$ select row($1, $2, $3, $4, $5)::mdsys.sdo_geometry $$;
create or replace function mdsys.sdo_point_type(float8, float8, float8)
  returns mdsys.sdo_point_type language sql immutable as $$ select row($1, $2, $3)::mdsys.sdo_point_type $$;
create or replace function mdsys.sdo_elem_info_array(variadic int[])
  returns int[] language sql immutable as $$ select $1 $$;
create or replace function mdsys.sdo_ordinate_array(variadic float8[])
  returns float8[] language sql immutable as $$ select $1 $$;

-- The bounding box of a geometry: {min x, min y, max x, max y}.
create or replace function mdsys.geom_box(g mdsys.sdo_geometry) returns float8[] language sql immutable as $$
  select case when g is null then null
              when ((g).sdo_point).x is not null
              then array[((g).sdo_point).x, ((g).sdo_point).y, ((g).sdo_point).x, ((g).sdo_point).y]
              else (select array[min(v) filter (where i % 2 = 1), min(v) filter (where i % 2 = 0),
                                 max(v) filter (where i % 2 = 1), max(v) filter (where i % 2 = 0)]
                    from unnest((g).sdo_ordinates) with ordinality as o(v, i)) end $$;

-- 'TRUE' where the bounding boxes of the two geometries meet.
create or replace function public.sdo_filter(g mdsys.sdo_geometry, w mdsys.sdo_geometry, params text)
  returns text language sql immutable as $$
  select case when a[1] <= b[3] and b[1] <= a[3] and a[2] <= b[4] and b[2] <= a[4] then 'TRUE' else 'FALSE' end
  from (select mdsys.geom_box(g) a, mdsys.geom_box(w) b) s $$;

-- The distance from the point q to the geometry g: its point, or the nearest of its segments.
create or replace function public.sdo_nn_distance(g mdsys.sdo_geometry, q mdsys.sdo_geometry)
  returns float8 language plpgsql immutable as $$
declare
  px float8 := ((q).sdo_point).x; py float8 := ((q).sdo_point).y;
  o float8[] := (g).sdo_ordinates; best float8; d float8; t float8; ax float8; ay float8; dx float8; dy float8;
begin
  if ((g).sdo_point).x is not null then
    return sqrt((((g).sdo_point).x - px) ^ 2 + (((g).sdo_point).y - py) ^ 2);
  end if;
  best := sqrt((o[1] - px) ^ 2 + (o[2] - py) ^ 2);
  for i in 1 .. coalesce(array_length(o, 1), 0) / 2 - 1 loop
    ax := o[2 * i - 1]; ay := o[2 * i]; dx := o[2 * i + 1] - ax; dy := o[2 * i + 2] - ay;
    t := case when dx = 0 and dy = 0 then 0
              else greatest(0, least(1, ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy))) end;
    d := sqrt((ax + t * dx - px) ^ 2 + (ay + t * dy - py) ^ 2);
    best := least(best, d);
  end loop;
  return best;
end $$;

-- The rectangle bounding every geometry of a column, or null for an empty table.
create or replace function sdo_tune.extent_of(table_name text, column_name text)
  returns mdsys.sdo_geometry language plpgsql stable as $$
declare b float8[];
begin
  execute format('select array[min(b[1]), min(b[2]), max(b[3]), max(b[4])] from '
                 '(select mdsys.geom_box(%s) b from %s) s', column_name, table_name) into b;
  if b[1] is null then return null; end if;
  return mdsys.sdo_geometry(2003, null, null, array[1, 1003, 3], b);
end $$;

create table if not exists mdsys.sdo_topo_metadata_table (
  owner text, topology text, topology_id int primary key, srid int, digits_right_of_decimal int);
create sequence if not exists mdsys.sdo_topology_id_s;
create sequence if not exists mdsys.sdo_topo_txid_s;
create table if not exists mdsys.sdo_topo_transact_data$ (
  topology_id int, topo_id int, topo_type int, topo_op varchar(3), parent_id int);
grant select on mdsys.sdo_topo_metadata_table to public;
grant select, insert, delete on mdsys.sdo_topo_transact_data$ to public;
grant usage on sequence mdsys.sdo_topo_txid_s to public;

create or replace view public.all_sdo_topo_metadata as
  select owner, topology, topology_id, srid, digits_right_of_decimal from mdsys.sdo_topo_metadata_table;
create or replace view public.user_sdo_topo_metadata as
  select * from public.all_sdo_topo_metadata where owner = upper(current_user);
create or replace view public.all_tables as
  select upper(schemaname) as owner, upper(tablename) as table_name from pg_tables;
create or replace view public.user_tables as
  select table_name from public.all_tables where owner = upper(current_user);
create or replace view public.dual as select 'X'::text as dummy;

-- The topology's id from the metadata; topology is NAME or OWNER.NAME.
create or replace function sdo_topo_metadata.topology_id(topology text) returns int language sql stable as $$
  select topology_id from mdsys.sdo_topo_metadata_table
  where topology = upper(split_part($1, '.', -1))
    and owner = case when position('.' in $1) > 0 then upper(split_part($1, '.', 1))
                     else upper(current_user) end $$;

create or replace function sdo_topo_metadata.loadwindow(topology text, out txid numeric)
  language sql as $$ select nextval('mdsys.sdo_topo_txid_s')::numeric $$;

-- Applies the topology's pending transact rows to its relation table, then deletes them: an 'I'
-- row gives the new primitive the feature rows of its parent, a 'D' row drops the rows of the
-- primitive that no longer exists.
create or replace function sdo_topo_metadata.updatetopology(topology text, txid int)
  returns void language plpgsql as $$
declare
  tid int := sdo_topo_metadata.topology_id(topology);
  r record; gone int;
begin
  for r in select * from mdsys.sdo_topo_transact_data$ where topology_id = tid loop
    if r.topo_op = 'I' then
      execute format('insert into %s_relation$ (tg_layer_id, tg_id, topo_id, topo_type, topo_attribute) '
                     'select tg_layer_id, tg_id, $1, topo_type, topo_attribute from %1$s_relation$ '
                     'where topo_id = $2 and topo_type = $3', topology)
        using r.topo_id, r.parent_id, r.topo_type;
    elsif r.topo_op = 'D' then
      foreach gone in array array[r.topo_id, r.parent_id] loop
        execute format('delete from %1$s_relation$ where topo_id = $1 and topo_type = $2 and not exists '
                       '(select 1 from %1$s_%2$s$ where %2$s_id = $1)', topology,
                       case r.topo_type when 1 then 'node' when 2 then 'edge' else 'face' end)
          using gone, r.topo_type;
      end loop;
    end if;
  end loop;
  delete from mdsys.sdo_topo_transact_data$ where topology_id = tid;
end $$;

create or replace function sdo_topo_metadata.clearcache(topology text, txid int)
  returns void language sql as $$
  delete from mdsys.sdo_topo_transact_data$ where topology_id = sdo_topo_metadata.topology_id(topology) $$;

-- The server's create-topology tool: the topology's tables, sequences, metadata row and universe
-- face, in the schema of the user that calls it.
create or replace function public.create_topology(topology text, digits int, srid int)
  returns void language plpgsql security definer as $$
declare
  u text := session_user; t text := lower(topology);
begin
  execute format('create schema if not exists %I authorization %I', u, u);
  execute format('create table %I.%I (edge_id int primary key, start_node_id int, end_node_id int, '
    'next_left_edge_id int, prev_left_edge_id int, next_right_edge_id int, prev_right_edge_id int, '
    'left_face_id int, right_face_id int, geometry mdsys.sdo_geometry)', u, t || '_edge$');
  execute format('create table %I.%I (node_id int primary key, edge_id int, face_id int, '
    'geometry mdsys.sdo_geometry)', u, t || '_node$');
  execute format('create table %I.%I (face_id int primary key, boundary_edge_id int, '
    'island_edge_id_list mdsys.sdo_list_type, island_node_id_list mdsys.sdo_list_type, '
    'mbr_geometry mdsys.sdo_geometry)', u, t || '_face$');
  execute format('create table %I.%I (tg_layer_id int, tg_id int, topo_id int, topo_type int, '
    'topo_attribute varchar(100))', u, t || '_relation$');
  execute format('create sequence %I.%I', u, t || '_edge_s');
  execute format('create sequence %I.%I', u, t || '_node_s');
  execute format('create sequence %I.%I', u, t || '_face_s');
  execute format('insert into %I.%I values (-1, null, ''{}'', ''{}'', null)', u, t || '_face$');
  execute format('alter table %I.%I owner to %I', u, t || '_edge$', u);
  execute format('alter table %I.%I owner to %I', u, t || '_node$', u);
  execute format('alter table %I.%I owner to %I', u, t || '_face$', u);
  execute format('alter table %I.%I owner to %I', u, t || '_relation$', u);
  execute format('alter sequence %I.%I owner to %I', u, t || '_edge_s', u);
  execute format('alter sequence %I.%I owner to %I', u, t || '_node_s', u);
  execute format('alter sequence %I.%I owner to %I', u, t || '_face_s', u);
  insert into mdsys.sdo_topo_metadata_table
    values (upper(u), upper(topology), nextval('mdsys.sdo_topology_id_s'), srid, digits);
end $$;
grant select on public.all_sdo_topo_metadata, public.user_sdo_topo_metadata, public.all_tables,
  public.user_tables, public.dual to public;
